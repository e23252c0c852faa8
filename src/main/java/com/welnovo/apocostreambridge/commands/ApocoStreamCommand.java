/*
 * Executes the /stream command. The first argument is lower-cased. "menu" and a bare "token" are
 * handled before the permission check, so players without apocostream.admin can use them. Every
 * other subcommand requires that permission and is then dispatched through a switch to reload,
 * status, creator, token or templates handling. All replies go through the message service, using
 * message keys and placeholder maps. onCommand returns true on every path, so Bukkit never prints
 * the plugin.yml usage text.
 */
package com.welnovo.apocostreambridge.commands;

import com.welnovo.apocostreambridge.ApocoStreamBridgePlugin;
import com.welnovo.apocostreambridge.creators.CreatorProfile;

import java.util.Map;
import java.util.Optional;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ApocoStreamCommand implements CommandExecutor {
    private final ApocoStreamBridgePlugin plugin;

    public ApocoStreamCommand(ApocoStreamBridgePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            plugin.getMessageService().send(sender, "usage");
            return true;
        }

        String sub = args[0].toLowerCase();
        if (sub.equals("menu")) {
            handleMenu(sender);
            return true;
        }

        // "token" followed by more arguments skips this branch and falls through to the admin
        // check; for example, /stream token show Alex needs apocostream.admin.
        if (sub.equals("token") && args.length == 1) {
            handleOwnToken(sender);
            return true;
        }

        if (!sender.hasPermission("apocostream.admin")) {
            plugin.getMessageService().send(sender, "no-permission");
            return true;
        }

        switch (sub) {
            case "reload" -> {
                plugin.reloadAll();
                plugin.getMessageService().send(sender, "reload-ok");
            }
            // The http field shows "activo" only when the latest startHttpServer call succeeded.
            case "status" -> plugin.getMessageService().send(sender, "status", Map.of(
                    "host", plugin.getPluginConfig().host(),
                    "port", String.valueOf(plugin.getPluginConfig().port()),
                    "http", plugin.isHttpServerRunning() ? "activo" : "detenido (revisa consola)",
                    "creators", String.valueOf(plugin.getCreatorRegistry().all().size()),
                    "templates", String.valueOf(plugin.getTemplateRegistry().templates().size())
            ));
            case "creator" -> handleCreator(sender, args);
            case "token" -> handleToken(sender, args);
            case "templates" -> {
                plugin.getMessageService().send(sender, "templates-header");
                // Lists templates in the iteration order of the registry's map, including disabled
                // ones, with their enabled flag.
                plugin.getTemplateRegistry().templates().values().forEach(template -> plugin.getMessageService().send(sender, "templates-item", Map.of(
                        "id", template.id(),
                        "pack", template.pack(),
                        "enabled", String.valueOf(template.enabled())
                )));
            }
            default -> plugin.getMessageService().send(sender, "usage");
        }
        return true;
    }

    /**
     * Players need the menu or admin permission. On their first menu use, a creator profile is
     * registered under their player name; raw execution defaults to whether they hold
     * apocostream.exec.external, and the new token is sent to them before the menu opens.
     * Non-player senders only get menu-player-only.
     */
    private void handleMenu(CommandSender sender) {
        if (sender instanceof Player player) {
            if (!player.hasPermission("apocostream.menu") && !player.hasPermission("apocostream.admin")) {
                plugin.getMessageService().send(sender, "no-permission");
                return;
            }
            if (plugin.getCreatorRegistry().findByName(player.getName()).isEmpty()) {
                boolean rawExecByDefault = player.hasPermission("apocostream.exec.external");
                CreatorProfile profile = plugin.getCreatorRegistry().createCreator(player.getName(), rawExecByDefault);
                plugin.getMessageService().send(player, "creator-auto-registered", Map.of(
                        "creator", profile.minecraftName(),
                        "token", profile.token()
                ));
                plugin.getTokenChatService().sendToken(player, profile);
            }
            plugin.getCreatorMenuService().openMainMenu(player);
        } else {
            plugin.getMessageService().send(sender, "menu-player-only");
        }
    }

    /**
     * "add" needs a name and refuses one that findByName already resolves, so no duplicate profile
     * is created; "list" prints each creator with its enabled flag. Anything else, such as "add"
     * without a name, gets the usage message.
     */
    private void handleCreator(CommandSender sender, String[] args) {
        if (args.length >= 3 && args[1].equalsIgnoreCase("add")) {
            String name = args[2];
            if (plugin.getCreatorRegistry().findByName(name).isPresent()) {
                plugin.getMessageService().send(sender, "creator-exists", Map.of("creator", name));
                return;
            }
            CreatorProfile profile = plugin.getCreatorRegistry().createCreator(name);
            plugin.getMessageService().send(sender, "creator-added", Map.of("creator", name, "token", profile.token()));
            return;
        }
        if (args.length >= 2 && args[1].equalsIgnoreCase("list")) {
            plugin.getMessageService().send(sender, "creator-list-header");
            plugin.getCreatorRegistry().all().forEach(c -> plugin.getMessageService().send(sender, "creator-list-item", Map.of(
                    "creator", c.minecraftName(),
                    "enabled", String.valueOf(c.enabled())
            )));
            return;
        }
        plugin.getMessageService().send(sender, "usage");
    }

    /**
     * An existing non-blank token is simply resent. Without one, only ops or admins get a profile
     * created for them, or a new token for the profile they have, whose settings stay.
     */
    private void handleOwnToken(CommandSender sender) {
        if (sender instanceof Player player) {
            Optional<CreatorProfile> profileOpt = plugin.getCreatorRegistry().findByName(player.getName());
            // A profile whose token is null or blank counts as having no token and falls through
            // to the op/admin branch below.
            if (profileOpt.isPresent() && profileOpt.get().token() != null && !profileOpt.get().token().isBlank()) {
                plugin.getTokenChatService().sendToken(player, profileOpt.get());
                return;
            }
            if (!player.isOp() && !player.hasPermission("apocostream.admin")) {
                plugin.getMessageService().send(player, "token-missing-self");
                return;
            }
            CreatorProfile profile = profileOpt.isPresent()
                    ? plugin.getCreatorRegistry().regenerateToken(player.getName())
                    : plugin.getCreatorRegistry().createCreator(player.getName(), player.hasPermission("apocostream.exec.external"));
            plugin.getMessageService().send(player, "creator-auto-registered", Map.of(
                    "creator", profile.minecraftName(),
                    "token", profile.token()
            ));
            plugin.getTokenChatService().sendToken(player, profile);
        } else {
            plugin.getMessageService().send(sender, "usage");
        }
    }

    /**
     * Both an action and a creator name are required, and the creator must exist before any action
     * runs. An unknown action is only reported after that lookup, so /stream token foo Missing
     * answers creator-not-found, not usage.
     */
    private void handleToken(CommandSender sender, String[] args) {
        if (args.length < 3) {
            plugin.getMessageService().send(sender, "usage");
            return;
        }
        String action = args[1].toLowerCase();
        String name = args[2];
        if (plugin.getCreatorRegistry().findByName(name).isEmpty()) {
            plugin.getMessageService().send(sender, "creator-not-found", Map.of("creator", name));
            return;
        }
        switch (action) {
            case "create" -> {
                // The token is replaced with a new one. When the admin regenerates their own
                // token, it is also delivered through the token chat service in addition to the
                // token-created message.
                CreatorProfile p = plugin.getCreatorRegistry().regenerateToken(name);
                plugin.getMessageService().send(sender, "token-created", Map.of("creator", p.minecraftName(), "token", p.token()));
                if (sender instanceof Player player && player.getName().equalsIgnoreCase(p.minecraftName())) {
                    plugin.getTokenChatService().sendToken(player, p);
                }
            }
            case "revoke" -> {
                CreatorProfile p = plugin.getCreatorRegistry().revokeToken(name);
                plugin.getMessageService().send(sender, "token-revoked", Map.of("creator", p.minecraftName()));
            }
            case "show" -> {
                // orElseThrow cannot fail here, because the existence check above returns early
                // for an unknown name.
                CreatorProfile p = plugin.getCreatorRegistry().findByName(name).orElseThrow();
                // The name comparison ignores case. Players asking for their own token get it
                // through the token chat service; the console or another admin sees it inside the
                // token-show message.
                if (sender instanceof Player player && player.getName().equalsIgnoreCase(p.minecraftName())) {
                    plugin.getTokenChatService().sendToken(player, p);
                } else {
                    plugin.getMessageService().send(sender, "token-show", Map.of("creator", p.minecraftName(), "token", p.token()));
                }
            }
            default -> plugin.getMessageService().send(sender, "usage");
        }
    }
}
