package com.welnovo.apocostreambridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnovo.apocostreambridge.creators.CreatorPreferencesService;
import com.welnovo.apocostreambridge.util.TimeUtil;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HTTP API on 127.0.0.1, jobs 16 to 21. Ana is online with the pack and the external exec
 * permission; tnt is a template switched off in config.yml.
 */
class HttpApiTest {
    @TempDir
    Path folder;
    StandIn s;

    @BeforeEach
    void start() throws Exception {
        s = StandIn.start(folder, "templates.tnt.enabled", false, "templates.tnt.commands", List.of("say boom"),
                "http.execution-timeout-seconds", 1);
        s.console("stream creator add Ana");
        s.server.join("Ana", false, List.of("apococreator.pack.basico", "apocostream.exec.external"));
    }

    @AfterEach
    void stop() {
        s.close();
    }

    private HttpResponse<String> exec(String token, String query, String body, String... headers) throws Exception {
        String[] all = new String[headers.length + 2];
        all[0] = "key";
        all[1] = token;
        System.arraycopy(headers, 0, all, 2, headers.length);
        return s.http("POST", "/v1/server/exec" + query, body, all);
    }

    private static String field(HttpResponse<String> response, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":(\"((?:\\\\.|[^\"\\\\])*)\"|[^,}]*)").matcher(response.body());
        assertTrue(m.find(), name + " in " + response.body());
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    private String reason(String token, String body) throws Exception {
        return field(exec(token, "", body), "reason");
    }

    @Test
    void pingAndServerAnswerJson() throws Exception {
        HttpResponse<String> ping = s.http("GET", "/v1/ping", null);
        assertEquals(200, ping.statusCode());
        assertEquals("application/json; charset=utf-8", ping.headers().firstValue("Content-Type").orElseThrow());
        assertEquals("true", field(ping, "success"));
        assertEquals("pong", field(ping, "message"));
        assertEquals("ApocoStreamBridge", field(s.http("GET", "/v1/server", null), "message"));
    }

    @Test
    void aTemplateEventShowsTheTitleBroadcastsAndRunsItsCommands() throws Exception {
        s.server.join("Bea", false, List.of());
        HttpResponse<String>[] reply = new HttpResponse[1];
        String seen = s.seen(() -> {
            try {
                reply[0] = exec(s.token("Ana"), "", "command=golden_apple&nickname=Luz", "X-Request-Id", "gift-1");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals(200, reply[0].statusCode());
        for (String[] expected : new String[][] {{"success", "true"}, {"reason", "SUCCESS"}, {"requestId", "gift-1"},
                {"template", "golden_apple"}, {"creator", "Ana"}, {"nickname", "Luz"}}) {
            assertEquals(expected[1], field(reply[0], expected[0]));
        }
        assertTrue(field(reply[0], "message").endsWith("Evento §fgolden_apple §aejecutado para §fAna§a."));
        assertTrue(Long.parseLong(field(reply[0], "durationMs")) >= 0);
        assertTrue(seen.contains("[Ana] (título) ¡Manzana dorada! | Regalo de Luz (5/50/5)"), seen);
        assertTrue(seen.contains("[Bea] Luz regaló una manzana dorada a Ana"), seen);
        assertTrue(seen.contains("CONSOLE ejecutó: /give Ana golden_apple 1"), seen);

        assertTrue(field(exec(s.token("Ana"), "", "command=golden_apple", "X-Request-Id", "no es seguro"), "requestId")
                .matches("[0-9a-f-]{36}"));
        for (String[] named : new String[][] {{"?command=apoco%20zombie%20Ana", null}, {"", "cmd=/apocostream zombie|Ana"},
                {"?template=zombie", "nickname=Ana"}}) {
            HttpResponse<String> zombie = exec(s.token("Ana"), named[0], named[1]);
            assertEquals("zombie", field(zombie, "template"));
            assertEquals("Ana", field(zombie, "nickname"));
        }
    }

    @Test
    void theNicknameComesFromFieldsHeadersJsonOrTheCommandAndIsMadeSafe() throws Exception {
        String token = s.token("Ana");
        assertEquals("Nube\\\"Roja", field(exec(token, "?event=slowness",
                "{\"name\":\"Top\",\"user\":{\"uniqueId\":\"u1\",\"nickname\":\"Nube\\\"Roja\"}}"), "nickname"));
        assertEquals("Hdr", field(exec(token, "", "action=slowness&nickname={nickname}", "X-Donor", "Hdr"), "nickname"));
        assertEquals("Donante", field(exec(token, "", "command=slowness"), "nickname"));

        String unsafe = "&nickname=" + URLEncoder.encode("&c\"}];/kill @e", StandardCharsets.UTF_8);
        String seen = s.seen(() -> {
            try {
                exec(token, "", "command=zombie" + unsafe);
                exec(token, "", "command=slowness" + unsafe);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(seen.contains("{CustomName:'\"\\\"}];/kill @e\"'}"), seen);
        assertTrue(seen.contains("[Server] kill e ralentizó a Ana"), seen);
    }

    @Test
    void aRawCommandRunsOnlyWithRawExecAndThePermission() throws Exception {
        assertEquals("INVALID_TEMPLATE", reason(s.token("Ana"), "command=say hola"));
        s.plugin.getCreatorRegistry().updatePreferences("Ana", prefs -> {
            prefs.setRawExecEnabled(true);
            return prefs;
        });
        String seen = s.seen(() -> {
            try {
                assertEquals("SUCCESS", reason(s.token("Ana"), "command=/apoco /say hola"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(seen.contains("[Server] hola"), seen);

        s.server.quit("Ana");
        s.server.join("Ana", false, List.of("apococreator.pack.basico"));
        assertEquals("MISSING_PERMISSION", reason(s.token("Ana"), "command=say hola"));
    }

    @Test
    void badRequestsAreRefusedWithTheirReason() throws Exception {
        assertEquals(405, s.http("GET", "/v1/server/exec?command=zombie", null, "key", s.token("Ana")).statusCode());
        HttpResponse<String> missingKey = s.http("POST", "/v1/server/exec", "command=zombie");
        assertEquals(400, missingKey.statusCode());
        assertEquals("MISSING_KEY", field(missingKey, "reason"));
        assertEquals("INVALID_TOKEN", reason("asb_ana_nope", "command=zombie"));
        assertEquals("EMPTY_COMMAND", reason(s.token("Ana"), "command=apoco"));
        assertEquals("TEMPLATE_DISABLED", reason(s.token("Ana"), "command=tnt"));
        s.plugin.getCreatorRegistry().updateTemplateOverride("Ana", "zombie",
                current -> CreatorPreferencesService.patchEnabled(current, false));
        assertEquals("TEMPLATE_DISABLED", reason(s.token("Ana"), "command=zombie"));

        s.console("stream creator add Bea");
        assertEquals("CREATOR_OFFLINE", reason(s.token("Bea"), "command=golden_apple"));
        s.server.join("Bea", false, List.of("apococreator.template.zombie"));
        assertEquals("MISSING_PERMISSION", reason(s.token("Bea"), "command=golden_apple"));
        Files.writeString(s.data.toPath().resolve("creators/Bea.yml"), "creator:\n  enabled: false\n  token: asb_bea_off\n");
        s.console("stream reload");
        assertEquals("CREATOR_DISABLED", reason("asb_bea_off", "command=zombie"));

        // A main thread busy for longer than the 1-second timeout.
        CompletableFuture<Object> busy = CompletableFuture.supplyAsync(() -> s.server.sync(() -> {
            Thread.sleep(1500);
            return null;
        }));
        Thread.sleep(100);
        assertEquals("TIMEOUT", reason(s.token("Ana"), "command=golden_apple"));
        busy.join();
    }

    @Test
    void everyRequestIsOneLineOfTheDaysLogAndTheAddressCanBeHidden() throws Exception {
        exec(s.token("Ana"), "", "command=golden_apple&nickname=Luz");
        exec("asb_x", "", "command=zombie");
        List<String> lines = Files.readAllLines(s.data.toPath().resolve("logs/" + TimeUtil.dayFileNameUtc()));
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).matches(".*\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ id=[0-9a-f-]{36} ip=/127\\.0\\.0\\.1:\\d+ creador=Ana nick=Luz"
                + " plantilla=golden_apple comando=\"golden_apple\" ok=true motivo=SUCCESS comandos=1 ms=\\d+"), lines.get(0));
        assertTrue(lines.get(1).contains("creador=- nick=Donante plantilla=zombie comando=\"zombie\" ok=false motivo=INVALID_TOKEN"));

        Path config = s.data.toPath().resolve("config.yml");
        Files.writeString(config, Files.readString(config).replace("log-ip: true", "log-ip: false"));
        s.console("stream reload");
        exec(s.token("Ana"), "", "command=golden_apple");
        assertTrue(Files.readAllLines(s.data.toPath().resolve("logs/" + TimeUtil.dayFileNameUtc())).get(2).contains(" ip=hidden "));
    }

    @Test
    void withAllowOnlyTemplatesOffRawExecOffGivesRawExecDisabled() throws Exception {
        Path config = s.data.toPath().resolve("config.yml");
        Files.writeString(config, Files.readString(config).replace("allow-only-templates: true", "allow-only-templates: false"));
        s.console("stream reload");
        assertEquals("RAW_EXEC_DISABLED", reason(s.token("Ana"), "command=say hola"));
    }
}
