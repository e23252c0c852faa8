/*
 * Runs an embedded JDK HTTP server for the bridge. start() binds the configured host and port,
 * registers two fixed JSON status endpoints and an exec endpoint, and serves requests on a small
 * thread pool. stop() closes both the server and the pool, and does nothing if nothing is running;
 * start() calls it first so that a previous instance is replaced.
 */
package com.welnovo.apocostreambridge.http;

import com.welnovo.apocostreambridge.config.PluginConfig;
import com.welnovo.apocostreambridge.execution.SyncExecutionBridge;
import com.welnovo.apocostreambridge.execution.TemplateExecutionService;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.java.JavaPlugin;

public class WebServerManager {
    private final JavaPlugin plugin;
    private final PluginConfig config;
    private final TemplateExecutionService executionService;
    private final SyncExecutionBridge syncExecutionBridge;

    private HttpServer server;
    private ExecutorService httpExecutor;

    public WebServerManager(JavaPlugin plugin, PluginConfig config, TemplateExecutionService executionService,
            SyncExecutionBridge syncExecutionBridge) {
        this.plugin = plugin;
        this.config = config;
        this.executionService = executionService;
        this.syncExecutionBridge = syncExecutionBridge;
    }

    /**
     * Any running server and pool are shut down first, so the old listener releases the port
     * before the new one binds to it.
     */
    public void start() throws IOException {
        stop();
        // A backlog of 0 lets the system choose the length of the pending-connection queue.
        server = HttpServer.create(new InetSocketAddress(config.host(), config.port()), 0);
        // The ping body is constant: it reports success with empty request fields and zero
        // duration, and this handler checks no credentials.
        server.createContext("/v1/ping", exchange -> HttpResponseUtil.json(exchange, 200, Map.of(
                "success", true,
                "reason", "SUCCESS",
                "requestId", "",
                "template", "",
                "creator", "",
                "message", "pong",
                "durationMs", 0)));
        server.createContext("/v1/server", exchange -> HttpResponseUtil.json(exchange, 200, Map.of(
                "success", true,
                "reason", "SUCCESS",
                "requestId", "",
                "template", "",
                "creator", "",
                "message", "ApocoStreamBridge",
                "durationMs", 0)));
        // A request under /v1/server/exec reaches this handler rather than /v1/server, because the
        // server picks the longest matching context path.
        server.createContext("/v1/server/exec",
                new ServerTapCompatHandler(plugin, config, executionService, syncExecutionBridge));
        // Four threads cap how many requests are handled at once, and stop() is the only place
        // this pool is shut down.
        httpExecutor = Executors.newFixedThreadPool(4);
        server.setExecutor(httpExecutor);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(1);
            server = null;
        }
        if (httpExecutor != null) {
            httpExecutor.shutdownNow();
            httpExecutor = null;
        }
    }
}
