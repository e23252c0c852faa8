package com.welnovo.apocostreambridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The player side, jobs 9 and 11 to 15: own token, the menus, chat prompts, the test button and
 * the op join token. Ana holds the pack, Bea only the zombie template.
 */
class PlayerMenuTest {
    @TempDir
    Path folder;
    StandIn s;

    @BeforeEach
    void start() throws Exception {
        s = StandIn.start(folder);
    }

    @AfterEach
    void stop() {
        s.close();
    }

    private YamlConfiguration creatorFile(String name) {
        return YamlConfiguration.loadConfiguration(new File(s.data, "creators/" + name + ".yml"));
    }

    private List<String> inventory(String name) {
        return s.server.describeInventory(name);
    }

    @Test
    void ownTokenIsResentToCreatorsAndOpsOnly() {
        s.console("stream creator add Ana");
        s.server.join("Ana", false, List.of());
        s.server.join("Olga", true, List.of());
        s.server.join("Cid", false, List.of());
        assertEquals("[Ana] [ApocoStream] Haz clic en el token para copiarlo en tu app de stream.\n[Ana] Token: "
                + s.token("Ana") + " (clic: COPY_TO_CLIPBOARD " + s.token("Ana") + ")", s.as("Ana", "stream token"));
        assertTrue(s.as("Olga", "stream token").startsWith("[Olga] [ApocoStream] Ya eres creador, Olga. Tu token: asb_olga_"));
        assertEquals("[Cid] [ApocoStream] No tienes token. Pide a un administrador que te registre.", s.as("Cid", "stream token"));
        assertTrue(s.plugin.getCreatorRegistry().findByName("Cid").isEmpty());
        assertTrue(s.console("stream token").startsWith("[ApocoStream] Uso:"));

        // An op whose token was revoked gets a new one on the profile, which keeps its settings.
        s.as("Olga", "stream menu");
        s.server.click("Olga", 0);
        s.server.click("Olga", 12);
        s.console("stream token revoke Olga");
        assertTrue(s.as("Olga", "stream token").contains("Tu token: " + s.token("Olga")));
        assertFalse(creatorFile("Olga").getBoolean("preferences.templates.golden_apple.enabled", true));
    }

    @Test
    void mainMenuRegistersAndListsOnlyTheTemplatesThePlayerMayUse() {
        s.server.join("Ana", false, List.of("apocostream.menu", "apococreator.pack.basico", "apocostream.exec.external"));
        s.server.join("Bea", false, List.of("apocostream.menu", "apococreator.template.zombie"));
        s.server.join("Cid", false, List.of("apococreator.pack.basico"));
        assertEquals("[Cid] [ApocoStream] No tienes permiso para usar este comando.", s.as("Cid", "stream menu"));
        assertEquals("[ApocoStream] El menú solo se puede abrir desde el juego.", s.console("stream menu"));

        assertTrue(s.as("Bea", "stream menu").contains("[Bea] Token: asb_bea_"));
        assertFalse(creatorFile("Bea").getBoolean("preferences.raw-exec-enabled"));
        assertEquals(List.of("\"Eventos de stream\" (54 ranuras)", "0: ROTTEN_FLESH \"Zombie\" | Invoca un zombie con nombre del donador."
                + " |  | Estado: activo | Palabra clave: zombie | Las entidades se limpian a los 60 s |  | Clic para configurar"), inventory("Bea"));

        s.as("Ana", "stream menu");
        assertTrue(creatorFile("Ana").getBoolean("preferences.raw-exec-enabled"));
        List<String> menu = inventory("Ana");
        assertEquals(5, menu.size());
        assertEquals("49: LIME_DYE \"Comandos externos\" | Activados |  | Clic para cambiar", menu.get(4));
        assertTrue(s.server.click("Ana", 49));
        assertFalse(creatorFile("Ana").getBoolean("preferences.raw-exec-enabled"));
        assertTrue(inventory("Ana").get(4).startsWith("49: GRAY_DYE"));
    }

    /** Opens Bea's menu and the zombie detail menu, the only icon she sees. */
    private void openZombieDetail() {
        s.server.join("Bea", false, List.of("apocostream.menu", "apococreator.template.zombie"));
        s.as("Bea", "stream menu");
        s.server.click("Bea", 0);
    }

    @Test
    void detailMenuTogglesForThisCreatorAndNeverLetsItemsMove() throws Exception {
        openZombieDetail();
        assertEquals("\"Evento: Zombie\" (27 ranuras)", inventory("Bea").getFirst());
        assertTrue(s.server.click("Bea", 12));
        assertFalse(creatorFile("Bea").getBoolean("preferences.templates.zombie.enabled"));
        assertTrue(s.http("POST", "/v1/server/exec", "command=zombie", "key", s.token("Bea")).body()
                .contains("\"reason\":\"TEMPLATE_DISABLED\""));
        s.server.click("Bea", 16);
        s.server.click("Bea", 17);
        assertFalse(creatorFile("Bea").getBoolean("preferences.templates.zombie.title-enabled", true));
        assertFalse(creatorFile("Bea").getBoolean("preferences.templates.zombie.chat-enabled", true));

        int slots = inventory("Bea").size();
        assertTrue(s.server.click("Bea", 4));
        assertTrue(s.server.click("Bea", 27 + 5));
        assertEquals(slots, inventory("Bea").size());
        assertTrue(s.server.sync(() -> {
            InventoryDragEvent drag = new InventoryDragEvent(s.server.player("Bea").getOpenInventory());
            s.server.callEvent(drag);
            return drag.isCancelled();
        }));

        s.server.click("Bea", 22);
        assertEquals("\"Eventos de stream\" (54 ranuras)", inventory("Bea").getFirst());
        s.server.close("Bea");
        s.server.advance(1);
        assertTrue(s.plugin.getCreatorMenuService().session(s.server.player("Bea")).isEmpty());
    }

    @Test
    void chatPromptSavesTheTitleWithoutBroadcastingAndCancelEndsIt() {
        openZombieDetail();
        s.server.join("Ana", false, List.of());
        s.server.click("Bea", 14);
        String typed = s.seen(() -> {
            s.server.chat("Bea", "&aMi zombie");
            s.server.advance(1);
        });
        assertFalse(typed.contains("Mi zombie\n"), typed);
        assertFalse(typed.contains("[Ana]"), typed);
        assertEquals("&aMi zombie", creatorFile("Bea").getString("preferences.templates.zombie.title"));
        assertTrue(inventory("Bea").contains("14: NAME_TAG \"Editar título\" | Actual: &aMi zombie |  | Escribe el nuevo título en el chat."));
        assertTrue(s.plugin.getCreatorMenuService().session(s.server.player("Bea")).isPresent());

        s.server.click("Bea", 15);
        s.server.chat("Bea", "cancelar");
        s.server.advance(1);
        assertFalse(creatorFile("Bea").isSet("preferences.templates.zombie.subtitle"));
        s.server.chat("Bea", "hola");
        assertTrue(s.server.output().contains("[Ana] <Bea> hola"));
    }

    @Test
    void testButtonRunsTheTemplateAsPruebaOrReportsWhyNot() {
        s.server.join("Ana", false, List.of("apocostream.menu", "apococreator.pack.basico"));
        s.as("Ana", "stream menu");
        int slowness = inventory("Ana").stream().filter(l -> l.contains("\"Lentitud\"")).findFirst()
                .map(l -> Integer.parseInt(l.substring(0, l.indexOf(':')))).orElseThrow();
        s.server.click("Ana", slowness);
        String run = s.seen(() -> {
            s.server.click("Ana", 10);
            s.server.advance(1);
        });
        assertTrue(run.contains("[Ana] (título) Lentitud | Cortesía de Prueba (10/40/10)"), run);
        assertTrue(run.contains("CONSOLE ejecutó: /effect give Ana slowness 10 1"), run);
        assertTrue(run.contains("[Server] Prueba ralentizó a Ana"), run);
        assertTrue(run.endsWith("[Ana] [ApocoStream] Prueba de slowness ejecutada."), run);

        s.server.click("Ana", 12);
        String refused = s.seen(() -> {
            s.server.click("Ana", 10);
            s.server.advance(1);
        });
        assertTrue(refused.endsWith("[Ana] [ApocoStream] La prueba falló: [ApocoStream] El creador desactivó la plantilla slowness."), refused);
    }

    @Test
    void anOpStillOnlineAndOpAfter600TicksGetsAProfileWithRawExecEvenAcrossAReload() {
        s.server.join("Olga", true, List.of());
        s.server.join("Pia", true, List.of());
        s.server.join("Quin", true, List.of());
        s.server.player("Pia").setOp(false);
        s.server.quit("Quin");
        s.server.advance(300);
        s.console("stream reload");
        s.server.advance(299);
        assertTrue(s.plugin.getCreatorRegistry().findByName("Olga").isEmpty());
        String joined = s.seen(() -> s.server.advance(1));
        assertTrue(joined.endsWith("(clic: COPY_TO_CLIPBOARD " + s.token("Olga") + ")"), joined);
        assertTrue(creatorFile("Olga").getBoolean("preferences.raw-exec-enabled"));
        assertTrue(s.plugin.getCreatorRegistry().findByName("Pia").isEmpty());
        assertTrue(s.plugin.getCreatorRegistry().findByName("Quin").isEmpty());

        // Rejoining after a revoke gives a new token on the profile, which keeps its settings.
        s.as("Olga", "stream menu");
        s.server.click("Olga", 0);
        s.server.click("Olga", 12);
        s.console("stream token revoke Olga");
        s.server.quit("Olga");
        s.server.join("Olga", true, List.of());
        s.server.advance(600);
        assertFalse(s.token("Olga").isBlank());
        assertFalse(creatorFile("Olga").getBoolean("preferences.templates.golden_apple.enabled", true));
    }

    @Test
    void afterAReloadTheMenuActsOnTheReloadedCreators() throws Exception {
        s.console("stream reload");
        openZombieDetail();
        assertEquals("\"Evento: Zombie\" (27 ranuras)", inventory("Bea").getFirst());
        s.server.click("Bea", 12);
        assertTrue(s.http("POST", "/v1/server/exec", "command=zombie", "key", s.token("Bea")).body()
                .contains("\"reason\":\"TEMPLATE_DISABLED\""));
    }
}
