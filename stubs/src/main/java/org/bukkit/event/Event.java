// Stand-in for the Bukkit API: something that happened on the server, handed to listeners.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean async) {
        this.async = async;
    }

    public boolean isAsynchronous() {
        return async;
    }
}
