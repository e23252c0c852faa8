// Stand-in for the Bukkit API: a metadata value another plug-in set on an entity.
package org.bukkit.metadata;

public interface MetadataValue {
    boolean asBoolean();
}
