package com.welnovo.apocostreambridge.execution;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class ConsoleCommandService {
  private final JavaPlugin plugin;

  public ConsoleCommandService(JavaPlugin plugin) {
    this.plugin = plugin;
  }

  /**
   * Runs the command as the console at once, on the calling main thread, so a caller that joins
   * the future never waits for a later tick. A leading '/' is dropped. The future fails when the
   * command throws.
   */
  public CompletableFuture<Void> run(String command) {
    String line = command.strip();
    if (line.startsWith("/")) {
      line = line.substring(1);
    }
    try {
      Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line);
      return CompletableFuture.completedFuture(null);
    } catch (RuntimeException e) {
      plugin.getLogger().warning("Error ejecutando '" + line + "': " + e.getMessage());
      return CompletableFuture.failedFuture(e);
    }
  }
}
