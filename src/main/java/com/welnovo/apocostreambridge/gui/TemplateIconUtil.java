/*
 * Picks the Bukkit Material used as the GUI icon for a template id, after lower-casing it with the
 * root locale. A null id gets paper, and any id not listed gets a command block, so a new template
 * still shows an icon without a change here.
 */
package com.welnovo.apocostreambridge.gui;

import java.util.Locale;

import org.bukkit.Material;

public final class TemplateIconUtil {
    private TemplateIconUtil() {
    }

    public static Material iconFor(String templateId) {
        if (templateId == null) {
            return Material.PAPER;
        }
        // Several ids share one icon: every TNT-style event maps to TNT and the three fill events
        // map to grass. The icon alone therefore does not identify a template.
        return switch (templateId.toLowerCase(Locale.ROOT)) {
            case "golden_apple" -> Material.GOLDEN_APPLE;
            case "salmon" -> Material.SALMON;
            case "lightning" -> Material.TRIDENT;
            case "tnt", "charged_creeper_tnt" -> Material.TNT;
            case "slowness" -> Material.SOUL_SAND;
            case "zombie" -> Material.ROTTEN_FLESH;
            case "spider" -> Material.SPIDER_EYE;
            case "witch" -> Material.BREWING_STAND;
            case "vindicator" -> Material.IRON_AXE;
            case "wither" -> Material.WITHER_SKELETON_SKULL;
            case "shulker" -> Material.SHULKER_SHELL;
            case "warden" -> Material.SCULK_SHRIEKER;
            case "clear_inventory" -> Material.BARRIER;
            case "ayuda_pequena", "ayuda_grande", "rellenar_cubo" -> Material.GRASS_BLOCK;
            case "vaciar_cubo" -> Material.BUCKET;
            case "carcel_5s" -> Material.GLASS;
            case "libertad_5s" -> Material.IRON_BARS;
            case "explosion_tnt", "tnt_tap", "likes_300_tnt",
                    "follow_tnt", "tnt_multiple", "tnt_pies_10", "galaxia_tnt" -> Material.TNT;
            default -> Material.COMMAND_BLOCK;
        };
    }
}
