package com.welnovo.apocostreambridge;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandInServer;

/**
 * The plug-in from target/classes, enabled in the stand-in server as the host does it, with HTTP on
 * 127.0.0.1 and a free port. Settings are config.yml paths and values written before enabling.
 */
final class StandIn implements AutoCloseable {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    final StandInServer server;
    final ApocoStreamBridgePlugin plugin;
    final File data;

    private StandIn(StandInServer server, ApocoStreamBridgePlugin plugin, File data) {
        this.server = server;
        this.plugin = plugin;
        this.data = data;
    }

    /**
     * Port 0 lets the system choose an unused port; the socket is closed on return so the plug-in
     * can bind that number itself.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static StandIn start(Path folder, Object... settings) throws IOException {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File("src/main/resources/config.yml"));
        config.set("http.host", "127.0.0.1");
        config.set("http.port", freePort());
        // Settings are read as pairs, path then value, and applied after the host and port
        // defaults, so ("http.port", 25565) replaces the free port; an odd count fails with
        // ArrayIndexOutOfBoundsException on the last path.
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        File data = folder.resolve("plugins/ApocoStreamBridge").toFile();
        // Written before the server starts so the plug-in finds this config.yml when it is
        // enabled.
        config.save(new File(data, "config.yml"));
        StandInServer server = StandInServer.start(folder.toFile());
        return new StandIn(server, (ApocoStreamBridgePlugin) server.loadPlugin(new File("target/classes")), data);
    }

    /** What was printed while the action ran, one line per message. */
    String seen(Runnable action) {
        // The size before the action marks where new output begins: with 5 lines already there and
        // 2 printed, subList(5, 7) returns just those 2.
        int mark = server.output().size();
        action.run();
        List<String> all = server.output();
        return String.join("\n", all.subList(mark, all.size()));
    }

    String console(String line) {
        return seen(() -> server.command(line));
    }

    String as(String player, String line) {
        return seen(() -> server.perform(player, line));
    }

    String token(String creator) {
        // orElseThrow fails with NoSuchElementException when no creator has that name.
        return plugin.getCreatorRegistry().findByName(creator).orElseThrow().token();
    }

    /** The port of the configuration loaded last, so it follows a reload. */
    int port() {
        return plugin.getPluginConfig().port();
    }

    HttpResponse<String> http(String method, String pathAndQuery, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port() + pathAndQuery))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Headers come as alternating names and values, such as "key", token; the call is skipped
        // when none are given, since the JDK builder rejects an empty list.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Override
    public void close() {
        // Stopping the server is what shuts HTTP down, which PluginStartTest checks by expecting a
        // refused connection afterwards.
        server.stop();
    }
}
