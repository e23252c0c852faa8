/*
 * Periodic sweep that finds every tracked entity whose expiry time has passed and asks the
 * tracker, once per loaded world, to despawn it if still marked and drop its index entry.
 */
package com.welnovo.apocostreambridge.entities;

import org.bukkit.Bukkit;
import org.bukkit.World;

public class EntityCleanupTask implements Runnable {
  private final EntityTrackerService trackerService;

  public EntityCleanupTask(EntityTrackerService trackerService) {
    this.trackerService = trackerService;
  }

  @Override
  public void run() {
    long now = System.currentTimeMillis();
    for (TrackedEntity tracked : trackerService.allTracked()) {
      if (tracked.expireAt() > now) {
        continue;
      }
      for (World world : Bukkit.getWorlds()) {
        trackerService.removeEntityIfTracked(world, tracked.uuid());
      }
    }
  }
}
