/*
 * Maps template ids to a display name and a one-line description for the GUI. Both lookups
 * lower-case the id with the root locale before searching two fixed tables, so "TNT" and "tnt"
 * resolve alike, and a null id yields an empty string. Unknown ids fall back differently:
 * displayName builds a label from the id itself, while description returns one shared generic
 * sentence. The tables are separate, so an id added to only one of them gets a real name but the
 * generic description, or the reverse.
 */
package com.welnovo.apocostreambridge.gui;

import java.util.Locale;
import java.util.Map;

public final class TemplateDisplayNames {
    /**
     * Every key must be lower-case, because both lookups lower-case the id first and a mixed-case
     * key here would never match. Map.ofEntries throws on a duplicate key, so a repeated id fails
     * when the class loads.
     */
    private static final Map<String, String> NAMES = Map.ofEntries(
            Map.entry("golden_apple", "Manzana dorada"),
            Map.entry("salmon", "Salmón"),
            Map.entry("lightning", "Rayo"),
            Map.entry("tnt", "TNT"),
            Map.entry("slowness", "Lentitud"),
            Map.entry("zombie", "Zombie"),
            Map.entry("spider", "Araña"),
            Map.entry("witch", "Bruja"),
            Map.entry("vindicator", "Vindicator"),
            Map.entry("wither", "Wither"),
            Map.entry("shulker", "Shulker"),
            Map.entry("warden", "Warden"),
            Map.entry("charged_creeper_tnt", "Creeper cargado"),
            Map.entry("clear_inventory", "Limpiar inventario"),
            Map.entry("ayuda_pequena", "Ayuda pequeña"),
            Map.entry("explosion_tnt", "Explosión TNT"),
            Map.entry("tnt_tap", "TNT tap"),
            Map.entry("likes_300_tnt", "300 likes"),
            Map.entry("carcel_5s", "Cárcel"),
            Map.entry("libertad_5s", "Libertad"),
            Map.entry("follow_tnt", "Nuevo follow"),
            Map.entry("tnt_multiple", "Lluvia de TNT"),
            Map.entry("ayuda_grande", "Ayuda grande"),
            Map.entry("rellenar_cubo", "Rellenar cubo"),
            Map.entry("vaciar_cubo", "Vaciar cubo"),
            Map.entry("tnt_pies_10", "TNT en los pies"),
            Map.entry("galaxia_tnt", "Galaxia TNT"));

    /**
     * The texts are shown as written; any counts they mention are only text and are not read by
     * the code here.
     */
    private static final Map<String, String> DESCRIPTIONS = Map.ofEntries(
            Map.entry("golden_apple", "Regala una manzana dorada al jugador."),
            Map.entry("salmon", "Aparecen salmones con el nombre del donador."),
            Map.entry("lightning", "Cae un rayo sobre el jugador."),
            Map.entry("tnt", "Spawnea TNT cerca del jugador."),
            Map.entry("slowness", "Aplica lentitud al jugador."),
            Map.entry("zombie", "Invoca un zombie con nombre del donador."),
            Map.entry("spider", "Invoca una araña con nombre del donador."),
            Map.entry("witch", "Invoca una bruja con nombre del donador."),
            Map.entry("vindicator", "Invoca un vindicator con nombre del donador."),
            Map.entry("wither", "Invoca un wither con nombre del donador."),
            Map.entry("shulker", "Invoca un shulker con nombre del donador."),
            Map.entry("warden", "Invoca un warden con nombre del donador."),
            Map.entry("charged_creeper_tnt", "Spawnea creeper cargado y TNT."),
            Map.entry("clear_inventory", "Vacía el inventario del jugador."),
            Map.entry("ayuda_pequena", "Rellena 25 bloques del cubo bedrock."),
            Map.entry("explosion_tnt", "Lanza una TNT al cubo."),
            Map.entry("tnt_tap", "Activa una TNT extra en el cubo."),
            Map.entry("likes_300_tnt", "300 likes y una TNT al cubo."),
            Map.entry("carcel_5s", "Encierra al jugador 5 segundos."),
            Map.entry("libertad_5s", "Reduce 5 segundos de cárcel."),
            Map.entry("follow_tnt", "TNT aleatoria por nuevo follow."),
            Map.entry("tnt_multiple", "Lluvia de 18 TNTs sobre el cubo."),
            Map.entry("ayuda_grande", "Rellena 40 bloques del cubo."),
            Map.entry("rellenar_cubo", "Rellena el cubo por completo."),
            Map.entry("vaciar_cubo", "Vacía todos los bloques del cubo."),
            Map.entry("tnt_pies_10", "10 TNTs que siguen al jugador."),
            Map.entry("galaxia_tnt", "100 TNTs en modo galaxia."));

    private TemplateDisplayNames() {
    }

    /**
     * Only the lookup uses the lower-cased id; capitalize gets the id as given, so "My_Event"
     * becomes "My Event" while "my_event" becomes "My event".
     */
    public static String displayName(String templateId) {
        if (templateId == null) {
            return "";
        }
        return NAMES.getOrDefault(templateId.toLowerCase(Locale.ROOT), capitalize(templateId));
    }

    /**
     * Unlike displayName, the fallback ignores the id, so every unknown template shows the same
     * text.
     */
    public static String description(String templateId) {
        if (templateId == null) {
            return "";
        }
        return DESCRIPTIONS.getOrDefault(
                templateId.toLowerCase(Locale.ROOT),
                "Evento activable desde tu app de stream.");
    }

    /**
     * Turns underscores into spaces and upper-cases only the first character, e.g. "fire_storm"
     * becomes "Fire storm". A blank id such as "   " comes back unchanged, which also keeps
     * substring(0, 1) from running on an empty string.
     */
    private static String capitalize(String id) {
        if (id.isBlank()) {
            return id;
        }
        String spaced = id.replace('_', ' ');
        return spaced.substring(0, 1).toUpperCase(Locale.ROOT) + spaced.substring(1);
    }
}
