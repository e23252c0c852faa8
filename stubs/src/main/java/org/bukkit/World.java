// Stand-in for the Bukkit API: a world, whose entities can be listed and found by UUID.
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Entity;

public interface World {
    List<Entity> getEntities();

    Entity getEntity(UUID uuid);
}
