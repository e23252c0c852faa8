/*
 * Appends one formatted line per request to a file in the plugin's logs folder. Each entry's
 * fields become placeholders for the log-format message. The remote address is replaced by
 * "hidden" unless IP logging is on. The line goes to the file named for the current day.
 */
package com.welnovo.apocostreambridge.logging;

import com.welnovo.apocostreambridge.config.MessageService;
import com.welnovo.apocostreambridge.util.TimeUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

public class EventLogService {
    private final JavaPlugin plugin;
    private final MessageService messages;
    private final boolean logIp;
    private final File logsDir;

    public EventLogService(JavaPlugin plugin, MessageService messages, boolean logIp) {
        this.plugin = plugin;
        this.messages = messages;
        this.logIp = logIp;
        this.logsDir = new File(plugin.getDataFolder(), "logs");
        if (!logsDir.exists()) {
            logsDir.mkdirs();
        }
    }

    /**
     * Synchronized so that entries appended from several threads are written one whole line at a
     * time and not interleaved.
     */
    public synchronized void append(EventLogEntry entry) {
        // The file name is worked out again on every call, so entries move to a new file as soon
        // as the helper returns the next day's name.
        File dayFile = new File(logsDir, TimeUtil.dayFileNameUtc());
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("timestamp", entry.timestamp());
        placeholders.put("requestId", entry.requestId());
        placeholders.put("ip", logIp ? entry.remoteAddress() : "hidden");
        placeholders.put("creator", entry.creator());
        placeholders.put("nickname", entry.nickname());
        placeholders.put("template", entry.template());
        placeholders.put("rawCommand", entry.rawCommand());
        placeholders.put("result", String.valueOf(entry.result()));
        placeholders.put("reason", entry.reason());
        placeholders.put("commandsExecuted", String.valueOf(entry.commandsExecuted()));
        placeholders.put("durationMs", String.valueOf(entry.durationMs()));

        String line = messages.format("log-format", placeholders);
        // The file is opened in append mode and closed after each line. A failed write is only
        // logged as a warning, and that entry is lost.
        try (FileWriter writer = new FileWriter(dayFile, true)) {
            writer.write(line + System.lineSeparator());
        } catch (IOException e) {
            plugin.getLogger().warning("No se pudo escribir log: " + e.getMessage());
        }
    }
}
