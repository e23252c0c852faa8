/*
 * Runs template executions on the server's main thread and hands back a future for each result.
 * submit runs the task inline when already on the main thread and schedules it otherwise. The task
 * rejects requests flagged through markExpired or past expiresAtMillis, then delegates to
 * TemplateExecutionService.executeSync and relays its outcome. Flags live in a concurrent set, so
 * they can be added from other threads before the task runs.
 */
package com.welnovo.apocostreambridge.execution;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class SyncExecutionBridge {
  private final JavaPlugin plugin;
  private final TemplateExecutionService templateExecutionService;
  private final Set<String> expiredRequestIds = ConcurrentHashMap.newKeySet();

  public SyncExecutionBridge(JavaPlugin plugin, TemplateExecutionService templateExecutionService) {
    this.plugin = plugin;
    this.templateExecutionService = templateExecutionService;
  }

  public void markExpired(String requestId) {
    if (requestId == null || requestId.isBlank()) {
      return;
    }
    expiredRequestIds.add(requestId);
  }

  public CompletableFuture<ExecutionResult> submit(ExecutionRequest request) {
    // This early check only consults the flag set; the deadline itself is compared only inside the
    // task.
    if (isExpired(request)) {
      return CompletableFuture.completedFuture(ExecutionResult.fail(
          "REQUEST_EXPIRED",
          request.requestId(),
          request.templateId(),
          "",
          "Request expired before scheduling",
          0L
      ));
    }
    CompletableFuture<ExecutionResult> output = new CompletableFuture<>();
    Runnable task = () -> {
      if (isExpired(request) || System.currentTimeMillis() > request.expiresAtMillis()) {
        output.complete(ExecutionResult.fail(
            "REQUEST_EXPIRED",
            request.requestId(),
            request.templateId(),
            "",
            "Request expired before execution",
            0L
        ));
        // Cleared here too, so the ids of expired requests do not pile up in the set.
        expiredRequestIds.remove(request.requestId());
        return;
      }
      try {
        // The output future is completed when executeSync's own future finishes, which may be
        // after this task has returned.
        templateExecutionService.executeSync(request).whenComplete((result, throwable) -> {
          if (throwable != null) {
            output.completeExceptionally(throwable);
          } else {
            output.complete(result);
          }
        });
      } catch (Throwable throwable) {
        output.completeExceptionally(throwable);
      } finally {
        // The flag is cleared whether delegation succeeded or threw, so a later request with the
        // same id is not rejected because of it.
        expiredRequestIds.remove(request.requestId());
      }
    };

    // When running inline, the returned future may already be complete.
    if (Bukkit.isPrimaryThread()) {
      task.run();
    } else {
      Bukkit.getScheduler().runTask(plugin, task);
    }
    return output;
  }

  private boolean isExpired(ExecutionRequest request) {
    return expiredRequestIds.contains(request.requestId());
  }
}
