// Stand-in for the Bukkit API: an entity in a world, with persistent data, scoreboard tags and
// metadata.
package org.bukkit.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;

public interface Entity {
    UUID getUniqueId();

    World getWorld();

    List<Entity> getNearbyEntities(double x, double y, double z);

    PersistentDataContainer getPersistentDataContainer();

    boolean addScoreboardTag(String tag);

    Set<String> getScoreboardTags();

    List<MetadataValue> getMetadata(String key);

    void setMetadata(String key, MetadataValue value);

    void remove();
}
