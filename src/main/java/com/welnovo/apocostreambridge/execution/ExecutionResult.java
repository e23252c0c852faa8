/*
 * Outcome of one template execution, with a success flag, a reason code, identifiers, counts and
 * the caller-measured duration. fail always reports zero commands and zero entities, while ok
 * fixes the reason to "SUCCESS".
 */
package com.welnovo.apocostreambridge.execution;

public record ExecutionResult(
  boolean success,
  String reason,
  String requestId,
  String templateId,
  String creatorName,
  int commandsExecuted,
  int entitiesSpawned,
  long durationMs,
  String message
) {
  public static ExecutionResult fail(String reason, String requestId, String templateId, String creatorName, String message, long durationMs) {
    return new ExecutionResult(false, reason, requestId, templateId, creatorName, 0, 0, durationMs, message);
  }

  public static ExecutionResult ok(String requestId, String templateId, String creatorName, int commandsExecuted, int entitiesSpawned, String message, long durationMs) {
    return new ExecutionResult(true, "SUCCESS", requestId, templateId, creatorName, commandsExecuted, entitiesSpawned, durationMs, message);
  }
}
