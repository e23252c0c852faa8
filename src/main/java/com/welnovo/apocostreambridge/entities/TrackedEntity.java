/*
 * Index entry for one marked entity, with both times in epoch milliseconds.
 */
package com.welnovo.apocostreambridge.entities;

import java.util.UUID;

public record TrackedEntity(
  UUID uuid,
  String creatorName,
  String templateId,
  long spawnTime,
  long expireAt
) {
}
