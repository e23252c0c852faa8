package com.welnovo.apocostreambridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welnovo.apocostreambridge.creators.CreatorPreferences;
import com.welnovo.apocostreambridge.creators.CreatorPreferencesService;
import com.welnovo.apocostreambridge.creators.CreatorProfile;
import com.welnovo.apocostreambridge.creators.CreatorTemplateOverride;
import com.welnovo.apocostreambridge.security.PermissionService;
import com.welnovo.apocostreambridge.security.PermissionService.PermissionResult;
import com.welnovo.apocostreambridge.templates.ChatDefinition;
import com.welnovo.apocostreambridge.templates.EntityCleanupDefinition;
import com.welnovo.apocostreambridge.templates.ResolvedTemplateSettings;
import com.welnovo.apocostreambridge.templates.TemplateDefinition;
import com.welnovo.apocostreambridge.templates.TemplateRegistry;
import com.welnovo.apocostreambridge.templates.TitleDefinition;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the menu and executions rest on: merging a creator's override into a template, saving
 * and loading overrides, and the pack-or-template permission.
 */
class CreatorRulesTest {
    @TempDir
    Path folder;

    @Test
    void anOverrideReplacesOnlyTheFieldsItSets() {
        TemplateDefinition template = new TemplateDefinition("zombie", true, "basico",
                new TitleDefinition(true, "T", "S", 1, 2, 3), List.of("say a"),
                new EntityCleanupDefinition(true, 60, 3, "deny"), new ChatDefinition(false, "M"), true);
        CreatorTemplateOverride override = new CreatorTemplateOverride(Optional.of(false), Optional.empty(),
                Optional.of("Mine"), Optional.empty(), Optional.of(true), Optional.empty());

        ResolvedTemplateSettings merged = ResolvedTemplateSettings.from(template, override);
        assertEquals(new ResolvedTemplateSettings("zombie", false, "basico", new TitleDefinition(true, "Mine", "S", 1, 2, 3),
                List.of("say a"), template.cleanup(), new ChatDefinition(true, "M")), merged);
        assertEquals(template.title(), ResolvedTemplateSettings.from(template, CreatorTemplateOverride.empty()).title());
    }

    @Test
    void savedOverridesLoadBackAndASecondSaveDropsTheOldOnes() {
        CreatorPreferences first = new CreatorPreferences(true);
        first.setTemplateOverride("Zombie", CreatorPreferencesService.patchTitle(
                CreatorPreferencesService.patchEnabled(CreatorTemplateOverride.empty(), false), "&aT"));
        first.setTemplateOverride("slowness", CreatorPreferencesService.patchChatEnabled(CreatorTemplateOverride.empty(), true));
        YamlConfiguration yaml = new YamlConfiguration();
        CreatorPreferencesService.save(yaml, first);
        CreatorPreferences loaded = CreatorPreferencesService.load(YamlConfiguration.loadConfiguration(new StringReader(yaml.saveToString())));
        assertEquals(true, loaded.rawExecEnabled());
        assertEquals(first.allTemplateOverrides(), loaded.allTemplateOverrides());

        CreatorPreferences second = new CreatorPreferences(false);
        second.setTemplateOverride("zombie", CreatorPreferencesService.patchSubtitle(CreatorTemplateOverride.empty(), "S"));
        CreatorPreferencesService.save(yaml, second);
        assertEquals(Map.of("zombie", second.templateOverride("zombie")),
                CreatorPreferencesService.load(YamlConfiguration.loadConfiguration(new StringReader(yaml.saveToString()))).allTemplateOverrides());
    }

    @Test
    void eitherThePackOrTheTemplatePermissionIsEnough() throws Exception {
        try (StandIn s = StandIn.start(folder, "packs.vip.permission", "custom.vip", "templates.star.pack", "vip")) {
            TemplateRegistry templates = s.plugin.getTemplateRegistry();
            TemplateDefinition zombie = templates.findTemplate("zombie").orElseThrow();
            TemplateDefinition star = templates.findTemplate("star").orElseThrow();
            s.server.join("Pack", false, List.of("apococreator.pack.basico", "custom.vip"));
            s.server.join("One", false, List.of("apococreator.template.zombie", "apococreator.pack.vip"));
            PermissionService rule = new PermissionService();
            Map<String, PermissionResult> seen = Map.of(
                    "Pack/zombie", PermissionResult.OK, "Pack/star", PermissionResult.OK,
                    "One/zombie", PermissionResult.OK, "One/star", PermissionResult.MISSING_PERMISSION,
                    "Away/zombie", PermissionResult.CREATOR_OFFLINE);
            seen.forEach((key, expected) -> {
                String[] parts = key.split("/");
                CreatorProfile creator = new CreatorProfile(parts[0].toLowerCase(), parts[0], null, "t", true, "", "", new CreatorPreferences(false));
                TemplateDefinition template = parts[1].equals("star") ? star : zombie;
                assertEquals(expected, rule.validate(creator, template, templates.packPermissionFor(template.pack())), key);
            });
        }
    }
}
