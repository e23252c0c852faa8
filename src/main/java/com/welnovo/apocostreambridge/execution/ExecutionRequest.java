/*
 * Data for one incoming template command, including the sender, the creator profile and an
 * epoch-millisecond deadline after which the request is rejected.
 */
package com.welnovo.apocostreambridge.execution;

import com.welnovo.apocostreambridge.creators.CreatorProfile;

public record ExecutionRequest(
  String requestId,
  String remoteAddress,
  String token,
  String rawCommand,
  String templateId,
  String nickname,
  CreatorProfile creator,
  long createdAtMillis,
  long expiresAtMillis
) {
}
