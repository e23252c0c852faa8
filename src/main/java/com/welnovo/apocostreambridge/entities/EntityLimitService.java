package com.welnovo.apocostreambridge.entities;

import com.welnovo.apocostreambridge.templates.EntityCleanupDefinition;

import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.bukkit.World;

public class EntityLimitService {
  private final EntityTrackerService trackerService;
  private final Random random = new Random();

  public EntityLimitService(EntityTrackerService trackerService) {
    this.trackerService = trackerService;
  }

  public LimitDecision enforce(World world, String creator, String templateId, EntityCleanupDefinition cleanup) {
    if (!cleanup.enabled()) {
      return LimitDecision.ok(0, "CLEANUP_DISABLED");
    }
    List<TrackedEntity> current = trackerService.byCreatorTemplate(creator, templateId);
    // A limit of zero or below is treated as 1, so each creator and template pair always gets at
    // least one entity.
    int max = Math.max(cleanup.maxActivePerCreator(), 1);
    if (current.size() < max) {
      return LimitDecision.ok(0, "UNDER_LIMIT");
    }
    // A null or unrecognised mode falls back to replacing the oldest entity. Mode names match
    // regardless of case.
    String mode = cleanup.whenLimitReached() == null ? "replace_oldest" : cleanup.whenLimitReached().toLowerCase();
    if (mode.equals("deny")) {
      return LimitDecision.deny("ENTITY_LIMIT_DENY");
    }
    // Removes down to one under the maximum, not just one entity, so a use that spawns several or
    // a lowered maximum cannot keep the count above it.
    int excess = current.size() - max + 1;
    if (mode.equals("replace_random")) {
      Collections.shuffle(current, random);
      current.subList(0, excess).forEach(entity -> trackerService.removeEntityIfTracked(world, entity.uuid()));
      return LimitDecision.ok(excess, "REPLACE_RANDOM");
    }
    // The list is sorted by spawn time, oldest first, so the first entries are the oldest.
    current.subList(0, excess).forEach(entity -> trackerService.removeEntityIfTracked(world, entity.uuid()));
    return LimitDecision.ok(excess, "REPLACE_OLDEST");
  }

  public record LimitDecision(boolean allowed, String reason, int removedCount) {
    public static LimitDecision ok(int removedCount, String reason) {
      return new LimitDecision(true, reason, removedCount);
    }

    public static LimitDecision deny(String reason) {
      return new LimitDecision(false, reason, 0);
    }
  }
}
