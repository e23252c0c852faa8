// Stand-in for the Bukkit API: an animal that can be tamed and owned.
package org.bukkit.entity;

public interface Tameable extends Entity {
    AnimalTamer getOwner();

    void setOwner(AnimalTamer owner);
}
