/*
 * Drives the /stream command through StandIn as the console and as joined players, with a fresh
 * server and temp folder for every test. Assertions compare whole output lines, so wording from
 * messages.yml, prefixes and listing order are part of what is checked. Token behaviour is judged
 * end to end by posting to the HTTP exec endpoint and reading the refusal reason, and the creator
 * registry is checked by rebuilding it over the same data folder and reading the files back.
 */
package com.welnovo.apocostreambridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnovo.apocostreambridge.creators.CreatorProfile;
import com.welnovo.apocostreambridge.creators.CreatorRegistry;
import com.welnovo.apocostreambridge.creators.TokenService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /stream as the console and as players types it, jobs 2 to 8 and 10.
 */
class StreamCommandTest {
    /**
     * A bare /stream, an unknown subcommand and a token subcommand without a name all print
     * exactly this line.
     */
    private static final String USAGE = "[ApocoStream] Uso: /stream menu, /stream token, /stream reload, /stream status,"
            + " /stream templates, /stream creator <add|list> [nombre], /stream token <create|revoke|show> <nombre>";

    @TempDir
    Path folder;
    StandIn s;

    @BeforeEach
    void start() throws Exception {
        // A new server on a new temp folder for each test, so creators made in one test never
        // reach another.
        s = StandIn.start(folder);
    }

    @AfterEach
    void stop() {
        s.close();
    }

    @Test
    void bareOrUnknownSubcommandGivesUsage() {
        assertEquals(USAGE, s.console("stream"));
        assertEquals(USAGE, s.console("stream frob"));
    }

    @Test
    void adminSubcommandsNeedTheAdminPermission() {
        // Bob holds only apocostream.menu, so each admin line is refused, and his output lines
        // carry his name in brackets.
        s.server.join("Bob", false, List.of("apocostream.menu"));
        for (String line : List.of("stream reload", "stream status", "stream templates", "stream creator add Zed", "stream token show Bob")) {
            assertEquals("[Bob] [ApocoStream] No tienes permiso para usar este comando.", s.as("Bob", line), line);
        }
        // The refusal comes before any work is done: no creator Zed was made.
        assertTrue(s.plugin.getCreatorRegistry().findByName("Zed").isEmpty());
    }

    @Test
    void reloadRereadsEditsOnDiskAndRestartsHttpOnTheConfiguredPort() throws Exception {
        Path messages = s.data.toPath().resolve("messages.yml");
        // Edited on disk behind the plug-in's back, so only a reload can make it visible;
        // replaceFirst swaps just the rest of the reload-ok line, since . does not match a
        // newline.
        Files.writeString(messages, Files.readString(messages).replaceFirst("reload-ok: .*", "reload-ok: \"Recargado\""));
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(s.data, "config.yml"));
        int newPort = StandIn.freePort();
        config.set("http.port", newPort);
        config.set("templates.tnt.commands", List.of("say boom"));
        config.save(new File(s.data, "config.yml"));
        // A creator file written by hand with only a name and a token; the reload must still index
        // it by that token.
        Files.writeString(s.data.toPath().resolve("creators/Dan.yml"), "creator:\n  minecraft-name: Dan\n  token: asb_dan_x\n");

        // endsWith because the reload may print other lines before the success message.
        assertTrue(s.console("stream reload").endsWith("[ApocoStream] Recargado"));
        assertTrue(s.plugin.getTemplateRegistry().findTemplate("tnt").isPresent());
        assertTrue(s.plugin.getCreatorRegistry().findByToken("asb_dan_x").isPresent());
        assertEquals(newPort, s.port());
        assertEquals(200, s.http("GET", "/v1/ping", null).statusCode());
    }

    @Test
    void templatesListsIdPackAndEnabled() {
        List<String> lines = s.console("stream templates").lines().toList();
        assertEquals("[ApocoStream] Plantillas:", lines.getFirst());
        // Sorted before comparing, so only the set of lines is checked and not the order templates
        // are listed in.
        assertEquals(List.of("[ApocoStream] - golden_apple (pack: basico, activa: true)",
                "[ApocoStream] - slowness (pack: basico, activa: true)",
                "[ApocoStream] - zombie (pack: basico, activa: true)"), lines.subList(1, lines.size()).stream().sorted().toList());
    }

    @Test
    void creatorAddSavesATokenOnceAndListShowsEnabled() {
        String added = s.console("stream creator add Ana");
        // The token is asb_, the lower-cased name, an underscore, then 32 letters or digits; the
        // next line checks the same token was saved to creators/Ana.yml.
        assertTrue(added.matches("\\[ApocoStream\\] Creador Ana añadido\\. Token: asb_ana_[A-Za-z0-9]{32}"), added);
        assertEquals(s.token("Ana"), YamlConfiguration.loadConfiguration(new File(s.data, "creators/Ana.yml")).getString("creator.token"));
        // Names compare without case, so ANA counts as the existing Ana, and the message echoes
        // the name as typed.
        assertEquals("[ApocoStream] El creador ANA ya existe.", s.console("stream creator add ANA"));
        s.console("stream creator add Bea");
        assertEquals("[ApocoStream] Creadores:\n[ApocoStream] - Ana (activo: true)\n[ApocoStream] - Bea (activo: true)",
                s.console("stream creator list"));
    }

    @Test
    void tokenCreateRevokeAndShowChangeWhichTokenAuthenticates() throws Exception {
        s.console("stream creator add Ana");
        String first = s.token("Ana");
        // create replaces the token, so first must stop working and second must start working.
        assertTrue(s.console("stream token create Ana").startsWith("[ApocoStream] Nuevo token de Ana: asb_ana_"));
        String second = s.token("Ana");
        // With Ana offline a known token gets as far as CREATOR_OFFLINE; an unknown one stops at INVALID_TOKEN.
        assertTrue(exec(first).contains("\"reason\":\"INVALID_TOKEN\""));
        assertTrue(exec(second).contains("\"reason\":\"CREATOR_OFFLINE\""));
        assertEquals("[ApocoStream] Token de Ana: " + second, s.console("stream token show ana"));

        assertEquals("[ApocoStream] Token de Ana revocado.", s.console("stream token revoke Ana"));
        assertTrue(exec(second).contains("\"reason\":\"INVALID_TOKEN\""));
        // An empty key counts as missing, giving MISSING_KEY rather than INVALID_TOKEN.
        assertTrue(exec("").contains("\"reason\":\"MISSING_KEY\""));

        assertEquals("[ApocoStream] No existe el creador Zoe.", s.console("stream token show Zoe"));
        assertEquals(USAGE, s.console("stream token show"));
        s.server.join("Ana", true, List.of());
        assertTrue(s.as("Ana", "stream token create Ana").endsWith("(clic: COPY_TO_CLIPBOARD " + s.token("Ana") + ")"));
    }

    private String exec(String token) throws Exception {
        // Posts the form body command=golden_apple with the token in the key header; a refusal
        // carries a reason field in the JSON reply.
        return s.http("POST", "/v1/server/exec", "command=golden_apple", "key", token).body();
    }

    @Test
    void tabCompletionOffersOnlyWhatTheSenderMayUse() {
        s.console("stream creator add Ana");
        s.console("stream creator add Bea");
        var admin = s.server.join("Ana", true, List.of());
        var menuOnly = s.server.join("Bob", false, List.of("apocostream.menu"));
        var nobody = s.server.join("Cid", false, List.of());
        // Subcommands offered depend on permission: token is offered to everyone, apocostream.menu
        // adds menu, and the admin sees all six in a fixed order.
        assertEquals(List.of("menu", "token", "reload", "status", "templates", "creator"), s.server.tabComplete(admin, "stream "));
        assertEquals(List.of("token", "templates"), s.server.tabComplete(admin, "stream t"));
        assertEquals(List.of("menu", "token"), s.server.tabComplete(menuOnly, "stream "));
        assertEquals(List.of("token"), s.server.tabComplete(nobody, "stream "));
        assertEquals(List.of("add", "list"), s.server.tabComplete(admin, "stream creator "));
        // creator add completes from online players, not creators: b matches Bob without case,
        // while Bea, a creator who never joined, is not offered.
        assertEquals(List.of("Bob"), s.server.tabComplete(admin, "stream creator add b"));
        assertEquals(List.of("create", "revoke", "show"), s.server.tabComplete(admin, "stream token "));
        // token show completes from creator names instead: B gives Bea, not the online Bob.
        assertEquals(List.of("Bea"), s.server.tabComplete(admin, "stream token show B"));
    }

    @Test
    void registryFindsNamesInAnyCaseAndReadsBackWhatItSaved() {
        CreatorRegistry registry = s.plugin.getCreatorRegistry();
        CreatorProfile ana = registry.createCreator("Ana", true);
        assertEquals(ana, registry.findByName("aNA").orElseThrow());
        registry.revokeToken("ANA");

        // A second registry over the same data folder, so everything it finds must have come from
        // the files the first one saved.
        CreatorRegistry reread = new CreatorRegistry(s.plugin, new TokenService());
        reread.loadAll();
        CreatorProfile back = reread.findByName("ana").orElseThrow();
        assertEquals("Ana", back.minecraftName());
        // revokeToken keeps the creator but saves an empty token, and the old token no longer
        // finds anyone.
        assertEquals("", back.token());
        assertTrue(back.preferences().rawExecEnabled());
        assertEquals(ana.createdAt(), back.createdAt());
        assertFalse(reread.findByToken(ana.token()).isPresent());
    }
}
