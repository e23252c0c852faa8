/*
 * Suggests tab completions for /stream based on the argument position. The first word offers the
 * subcommands this sender may use. The second word offers the action lists for "creator" and
 * "token". The third word offers online player names after "creator add", or registered creator
 * names after any "token" action. Each list is filtered by a case-insensitive prefix and capped at
 * 10 or 20 entries, and every other position gets an empty list.
 */
package com.welnovo.apocostreambridge.commands;

import com.welnovo.apocostreambridge.ApocoStreamBridgePlugin;
import com.welnovo.apocostreambridge.creators.CreatorProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class StreamTabCompleter implements TabCompleter {
    private static final List<String> PUBLIC_SUBS = List.of("menu", "token");
    private static final List<String> ADMIN_SUBS = List.of("menu", "reload", "status", "templates", "creator", "token");
    private static final List<String> CREATOR_ACTIONS = List.of("add", "list");
    private static final List<String> TOKEN_ACTIONS = List.of("create", "revoke", "show");

    private final ApocoStreamBridgePlugin plugin;

    public StreamTabCompleter(ApocoStreamBridgePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return limit(prefixMatch(availableSubs(sender), args[0]), 20);
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2 && sub.equals("creator")) {
            return limit(prefixMatch(CREATOR_ACTIONS, args[1]), 10);
        }
        if (args.length == 2 && sub.equals("token")) {
            return limit(prefixMatch(TOKEN_ACTIONS, args[1]), 10);
        }

        if (args.length == 3 && sub.equals("creator") && args[1].equalsIgnoreCase("add")) {
            return limit(prefixMatch(onlinePlayerNames(), args[2]), 20);
        }
        // Any second word, even one that is not a token action, leads to creator-name suggestions.
        if (args.length == 3 && sub.equals("token")) {
            return limit(prefixMatch(creatorNames(), args[2]), 20);
        }

        return List.of();
    }

    /**
     * "menu" is offered only to players holding the menu or admin permission, and "token" to every
     * player. Admins get the rest, and distinct removes the second "token". For example, a console
     * admin sees reload, status, templates, creator, token, while a player without permissions
     * sees only token.
     */
    private List<String> availableSubs(CommandSender sender) {
        boolean admin = sender.hasPermission("apocostream.admin");
        boolean menu = sender instanceof Player && (sender.hasPermission("apocostream.menu") || admin);
        List<String> subs = new ArrayList<>();
        if (menu) {
            subs.add("menu");
        }
        if (sender instanceof Player) {
            if (!subs.contains("token")) {
                subs.add("token");
            }
        }
        if (admin) {
            subs.addAll(Arrays.asList("reload", "status", "templates", "creator", "token"));
        }
        return subs.stream().distinct().collect(Collectors.toList());
    }

    private List<String> creatorNames() {
        return plugin.getCreatorRegistry().all().stream()
                .map(CreatorProfile::minecraftName)
                .collect(Collectors.toList());
    }

    private List<String> onlinePlayerNames() {
        return plugin.getServer().getOnlinePlayers().stream()
                .map(Player::getName)
                .collect(Collectors.toList());
    }

    /**
     * A null input is treated as empty and matches every option. Both sides are lower-cased, so
     * "CR" still matches "create".
     */
    private List<String> prefixMatch(List<String> options, String typed) {
        String lower = typed == null ? "" : typed.toLowerCase(Locale.ROOT);
        return options.stream()
                .filter(o -> o.toLowerCase(Locale.ROOT).startsWith(lower))
                .collect(Collectors.toList());
    }

    private List<String> limit(List<String> values, int max) {
        return values.stream().limit(max).collect(Collectors.toList());
    }
}
