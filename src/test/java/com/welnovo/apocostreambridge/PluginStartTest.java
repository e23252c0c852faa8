package com.welnovo.apocostreambridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginStartTest {
    @TempDir
    Path folder;

    @Test
    void enableWritesTheDataFolderStartsHttpAndAnswersStatus() throws Exception {
        // Declared outside the try so the same harness can be used after close; its port() still
        // names the old port, so a refused connection there proves HTTP was stopped.
        StandIn stopped;
        try (StandIn s = StandIn.start(folder)) {
            stopped = s;
            assertTrue(s.server.output().stream().anyMatch(l -> l.endsWith("Servidor HTTP iniciado en 127.0.0.1:" + s.port())));
            for (String name : new String[] {"config.yml", "messages.yml", "creators", "logs"}) {
                assertTrue(new File(s.data, name).exists(), name);
            }
            // creadores is 0 because the data folder starts empty, and plantillas 3 counts the
            // templates in the default config.yml.
            assertEquals("[ApocoStream] Host: 127.0.0.1, puerto: " + s.port() + ", HTTP: activo, creadores: 0, plantillas: 3",
                    s.console("stream status"));
            assertTrue(s.http("GET", "/v1/ping", null).body().contains("\"message\":\"pong\""));
        }
        assertThrows(ConnectException.class, () -> stopped.http("GET", "/v1/ping", null));
    }

    @Test
    void aPortInUseLeavesStreamWorkingAndAReloadStartsHttpOnceItIsFree() throws Exception {
        // Port 0 makes the system pick an unused port, and keeping this socket open holds it busy
        // while the plug-in tries to bind it.
        ServerSocket taken = new ServerSocket(0);
        try (StandIn s = StandIn.start(folder, "http.port", taken.getLocalPort())) {
            assertTrue(s.console("stream status").contains("HTTP: detenido (revisa consola)"));
            taken.close();
            s.console("stream reload");
            assertTrue(s.console("stream status").contains("HTTP: activo"));
            assertEquals(200, s.http("GET", "/v1/ping", null).statusCode());
        } finally {
            // Closing an already closed ServerSocket has no effect, so this only frees the port
            // when an assertion fails before the close inside the try.
            taken.close();
        }
    }
}
