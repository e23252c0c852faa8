package com.welnovo.apocostreambridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnovo.apocostreambridge.entities.EntityTrackerService;
import com.welnovo.apocostreambridge.entities.TrackedEntity;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Tameable;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInEntity;

/**
 * Job 22: mobs a cleanup template brings are marked, tracked, limited and removed in time. Ana and
 * Bea are online with the pack; zombie allows two mobs each.
 */
class EntityCleanupTest {
    @TempDir
    Path folder;
    StandIn s;
    EntityTrackerService tracker;
    World world;

    @BeforeEach
    void start() throws Exception {
        s = StandIn.start(folder, "templates.zombie.entity-cleanup.max-active-per-creator", 2,
                "templates.crowd.pack", "basico", "templates.crowd.entity-cleanup.enabled", true,
                "templates.crowd.commands", List.of("summon villager", "summon armor_stand", "summon wolf", "summon wolf",
                        "summon pig", "summon pig", "summon zombie 100 64 0"));
        for (String name : List.of("Ana", "Bea")) {
            s.console("stream creator add " + name);
            s.server.join(name, false, List.of("apococreator.pack.basico"));
        }
        tracker = s.plugin.getEntityTrackerService();
        world = s.server.getWorlds().getFirst();
    }

    @AfterEach
    void stop() {
        s.close();
    }

    private String zombie(String creator, String nickname) throws Exception {
        return s.http("POST", "/v1/server/exec", "command=zombie&nickname=" + nickname, "key", s.token(creator)).body();
    }

    private List<UUID> tracked(String creator) {
        return tracker.byCreatorTemplate(creator, "zombie").stream().map(TrackedEntity::uuid).toList();
    }

    /** Edits the zombie template's cleanup setting on disk and reloads. */
    private void setCleanup(String key, Object value) throws Exception {
        File file = new File(s.data, "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("templates.zombie.entity-cleanup." + key, value);
        config.save(file);
        s.console("stream reload");
    }

    @Test
    void newMobsAreMarkedAndAtTheLimitTheOldestMakesRoom() throws Exception {
        zombie("Ana", "Uno");
        UUID first = tracked("Ana").getFirst();
        Entity marked = world.getEntity(first);
        assertTrue(marked.getScoreboardTags().contains("asb_spawned"));
        assertEquals("Ana:zombie", marked.getPersistentDataContainer().get(new NamespacedKey(s.plugin, "spawned_by_asb"),
                PersistentDataType.STRING));
        zombie("Ana", "Dos");
        zombie("Bea", "Otra");
        assertTrue(zombie("Ana", "Tres").contains("\"reason\":\"SUCCESS\""));

        assertEquals(2, tracked("Ana").size());
        assertNull(world.getEntity(first));
        assertFalse(tracked("Ana").contains(first));
        assertEquals(1, tracked("Bea").size());
        assertEquals(5, world.getEntities().size());

        // A lowered maximum removes all that stand above it.
        setCleanup("max-active-per-creator", 1);
        zombie("Ana", "Cuatro");
        assertEquals(1, tracked("Ana").size());
    }

    @Test
    void denyRefusesAtTheLimitAndReplaceRandomRemovesOneFirst() throws Exception {
        setCleanup("when-limit-reached", "deny");
        zombie("Ana", "Uno");
        zombie("Ana", "Dos");
        List<UUID> two = tracked("Ana");
        var refused = s.http("POST", "/v1/server/exec", "command=zombie&nickname=Tres", "key", s.token("Ana"));
        assertEquals(400, refused.statusCode());
        assertTrue(refused.body().contains("\"reason\":\"ENTITY_LIMIT_DENY\""));
        assertEquals(two, tracked("Ana"));

        setCleanup("when-limit-reached", "replace_random");
        zombie("Ana", "Cuatro");
        assertEquals(2, tracked("Ana").size());
        assertEquals(1, two.stream().filter(uuid -> world.getEntity(uuid) != null).count());
    }

    @Test
    void playersVillagersArmorStandsOwnedPetsNpcsAndFarMobsAreNeverClaimed() {
        s.server.sync(() -> {
            s.plugin.getTemplateExecutionService().executeTest(s.server.player("Ana"), "crowd", "X");
            // The new mobs are only looked at on the next tick, so an owner and NPC marks set now count.
            List<StandInEntity> wolves = byType("wolf");
            ((Tameable) wolves.getFirst()).setOwner(s.server.player("Ana"));
            List<StandInEntity> pigs = byType("pig");
            pigs.get(0).setMetadata("NPC", () -> true);
            pigs.get(1).setMetadata("NPC", () -> false);
            return null;
        });
        s.server.advance(1);
        Set<UUID> claimed = tracker.byCreatorTemplate("Ana", "crowd").stream().map(TrackedEntity::uuid).collect(Collectors.toSet());
        assertEquals(Set.of(byType("wolf").get(1).getUniqueId(), byType("pig").get(1).getUniqueId()), claimed);
    }

    private List<StandInEntity> byType(String type) {
        return world.getEntities().stream().map(StandInEntity.class::cast).filter(e -> e.type().equals(type)).toList();
    }

    @Test
    void theTimerRemovesMobsPastTheirLifetimeAndReloadRebuildsFromMarks() throws Exception {
        setCleanup("lifetime-seconds", 1);
        zombie("Ana", "Uno");
        UUID mob = tracked("Ana").getFirst();
        Thread.sleep(1100);
        s.server.advance(20);
        assertNull(world.getEntity(mob));
        assertTrue(tracker.allTracked().isEmpty());

        // A marked mob the tracker does not know, as after a restart.
        s.console("summon zombie");
        Entity left = byType("zombie").getFirst();
        s.server.sync(() -> {
            left.addScoreboardTag("asb_spawned");
            left.getPersistentDataContainer().set(new NamespacedKey(s.plugin, "spawned_by_asb"), PersistentDataType.STRING, "Bea:zombie");
            return null;
        });
        s.console("stream reload");
        assertSame(tracker, s.plugin.getEntityTrackerService());
        assertEquals(List.of(left.getUniqueId()), tracked("Bea"));
        assertNotNull(world.getEntity(left.getUniqueId()));
    }
}
