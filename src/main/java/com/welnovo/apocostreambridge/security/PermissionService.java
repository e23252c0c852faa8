/*
 * Decides whether a creator may run a template: the creator must be online and must hold either
 * the pack permission or the template's own permission.
 */
package com.welnovo.apocostreambridge.security;

import com.welnovo.apocostreambridge.creators.CreatorProfile;
import com.welnovo.apocostreambridge.templates.TemplateDefinition;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PermissionService {
    public static final String PERM_EXEC_EXTERNAL = "apocostream.exec.external";
    public static final String PERM_MENU = "apocostream.menu";

    public enum PermissionResult {
        OK,
        CREATOR_OFFLINE,
        MISSING_PERMISSION
    }

    /**
     * Being offline is checked first, so no permission is tested for an absent player. For
     * example, template "rain" in pack "weather", with no pack permission given, passes with
     * apococreator.pack.weather or with apococreator.template.rain.
     */
    public PermissionResult validate(CreatorProfile creator, TemplateDefinition template, String packPermission) {
        Player player = Bukkit.getPlayerExact(creator.minecraftName());
        if (player == null || !player.isOnline()) {
            return PermissionResult.CREATOR_OFFLINE;
        }

        String effectivePackPermission = packPermission == null || packPermission.isBlank()
                ? "apococreator.pack." + template.pack()
                : packPermission;

        String templatePermission = "apococreator.template." + template.id();
        boolean hasPack = player.hasPermission(effectivePackPermission);
        boolean hasTemplate = player.hasPermission(templatePermission);

        if (!hasPack && !hasTemplate) {
            return PermissionResult.MISSING_PERMISSION;
        }

        return PermissionResult.OK;
    }
}
