/*
 * Keeps an in-memory index, keyed by entity UUID, of entities that appeared near a player after a
 * template use. A caller takes snapshotNearby before the template's commands run. It then calls
 * detectAndMarkNewAfterTick, which scans in a scheduler task on the main thread. That scan tags
 * each new trackable entity with a scoreboard tag and a persistent "creator:templateId" marker,
 * and indexes it with an expiry. The persistent marker lets rebuildFromLoadedWorlds restore the
 * index, using a fallback lifetime because the expiry is not stored on the entity. Entries are
 * read by creator and template, copied whole for expiry sweeps, and removed together with their
 * entity.
 */
package com.welnovo.apocostreambridge.entities;

import com.welnovo.apocostreambridge.templates.EntityCleanupDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Villager;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class EntityTrackerService {
  private final JavaPlugin plugin;
  private final NamespacedKey markerKey;
  /**
   * Keyed by entity UUID, so marking the same entity twice overwrites its entry instead of adding
   * a second one.
   */
  private final Map<UUID, TrackedEntity> tracked = new ConcurrentHashMap<>();
  private static final String TAG = "asb_spawned";

  public EntityTrackerService(JavaPlugin plugin) {
    this.plugin = plugin;
    this.markerKey = new NamespacedKey(plugin, "spawned_by_asb");
  }

  /**
   * Collects the UUIDs of all entities within a box extending radius blocks from the player on
   * each axis, the baseline that detectAndMarkNewAfterTick compares against.
   */
  public Set<UUID> snapshotNearby(Player player, double radius) {
    return player.getNearbyEntities(radius, radius, radius)
        .stream()
        .map(Entity::getUniqueId)
        .collect(Collectors.toSet());
  }

  public CompletableFuture<Integer> detectAndMarkNewAfterTick(Player player, Set<UUID> before, String creator,
                                                               String templateId, EntityCleanupDefinition cleanup, double radius) {
    CompletableFuture<Integer> future = new CompletableFuture<>();
    // Scans in a scheduled task rather than at once, so entities spawned by commands run just
    // before can appear; the future completes inside that task with the number of entities newly
    // marked.
    Bukkit.getScheduler().runTask(plugin, () -> {
      long now = System.currentTimeMillis();
      // Example: a lifetime of 30 seconds gives expireAt = now + 30000; the long multiplier keeps
      // large lifetimes from overflowing int.
      long expireAt = now + cleanup.lifetimeSeconds() * 1000L;
      int created = 0;
      for (Entity entity : player.getNearbyEntities(radius, radius, radius)) {
        // Entities already in the snapshot, or rejected by isTrackableEntity, are neither marked
        // nor counted.
        if (before.contains(entity.getUniqueId()) || !isTrackableEntity(entity)) {
          continue;
        }
        entity.getPersistentDataContainer().set(markerKey, PersistentDataType.STRING, creator + ":" + templateId);
        entity.addScoreboardTag(TAG);
        tracked.put(entity.getUniqueId(), new TrackedEntity(entity.getUniqueId(), creator, templateId, now, expireAt));
        created++;
      }
      future.complete(created);
    });
    return future;
  }

  /**
   * Rejects players, villagers, armor stands, tameable entities with an owner, and any entity
   * carrying an "NPC" metadata value that reads as true.
   */
  private boolean isTrackableEntity(Entity entity) {
    if (entity instanceof Player) {
      return false;
    }
    if (entity instanceof Villager) {
      return false;
    }
    if (entity instanceof ArmorStand) {
      return false;
    }
    if (entity instanceof Tameable tameable) {
      if (tameable.getOwner() != null) {
        return false;
      }
    }
    for (MetadataValue value : entity.getMetadata("NPC")) {
      if (value.asBoolean()) {
        return false;
      }
    }
    return true;
  }

  /**
   * All restored entries share the same spawnTime, now, and expire at now plus the fallback
   * lifetime, whatever their original timing was.
   */
  public void rebuildFromLoadedWorlds(int fallbackLifetimeSeconds) {
    long now = System.currentTimeMillis();
    for (World world : Bukkit.getWorlds()) {
      for (Entity entity : world.getEntities()) {
        if (!isPluginEntity(entity)) {
          continue;
        }
        String marker = entity.getPersistentDataContainer().get(markerKey, PersistentDataType.STRING);
        if (marker == null || !marker.contains(":")) {
          continue;
        }
        // A limit of 2 keeps later colons in the template part, e.g. "abc:boss:v2" gives creator
        // "abc" and template "boss:v2".
        String[] split = marker.split(":", 2);
        tracked.put(entity.getUniqueId(), new TrackedEntity(entity.getUniqueId(), split[0], split[1], now,
            now + fallbackLifetimeSeconds * 1000L));
      }
    }
  }

  /**
   * Both fields match case-insensitively, and results are sorted by spawnTime with the oldest
   * first, which EntityLimitService relies on when it removes the first entries.
   */
  public List<TrackedEntity> byCreatorTemplate(String creator, String templateId) {
    return tracked.values().stream()
        .filter(te -> te.creatorName().equalsIgnoreCase(creator) && te.templateId().equalsIgnoreCase(templateId))
        .sorted(Comparator.comparingLong(TrackedEntity::spawnTime))
        .collect(Collectors.toList());
  }

  /**
   * Returns a copy, so entries can be removed while a caller iterates, as the cleanup task does.
   */
  public Collection<TrackedEntity> allTracked() {
    return new ArrayList<>(tracked.values());
  }

  /**
   * Both the scoreboard tag and the persistent marker are required; an entity with only one of
   * them is not treated as plugin-spawned.
   */
  public boolean isPluginEntity(Entity entity) {
    return entity.getScoreboardTags().contains(TAG)
        && entity.getPersistentDataContainer().has(markerKey, PersistentDataType.STRING);
  }

  /**
   * The index entry is dropped even when the entity is not found or lacks the markers. An entity
   * that is not in this world is looked for in the others, since its creator may have moved.
   */
  public void removeEntityIfTracked(World world, UUID uuid) {
    Entity e = world.getEntity(uuid);
    if (e == null) {
      e = Bukkit.getEntity(uuid);
    }
    if (e != null && isPluginEntity(e)) {
      e.remove();
    }
    tracked.remove(uuid);
  }
}
