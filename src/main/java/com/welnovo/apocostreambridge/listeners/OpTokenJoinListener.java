package com.welnovo.apocostreambridge.listeners;

import com.welnovo.apocostreambridge.ApocoStreamBridgePlugin;
import com.welnovo.apocostreambridge.creators.CreatorProfile;
import com.welnovo.apocostreambridge.creators.CreatorRegistry;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * When an op joins, makes sure they have a creator profile with a token and raw exec enabled, then
 * sends them the token.
 */
public class OpTokenJoinListener implements Listener {
    private final ApocoStreamBridgePlugin plugin;

    public OpTokenJoinListener(ApocoStreamBridgePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (!player.isOp()) {
            return;
        }

        // Waits 600 ticks (30 s at 20 ticks/s), so the player is looked up again and must still be
        // online and op.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Player online = Bukkit.getPlayerExact(player.getName());
            if (online == null || !online.isOnline() || !online.isOp()) {
                return;
            }
            // A /stream reload within the 30 s replaces the registry and chat service, so the
            // ones in use now are taken from the plugin rather than kept from the join.
            CreatorRegistry creatorRegistry = plugin.getCreatorRegistry();

            // A stored profile with a null or blank token gets a new token and keeps its settings.
            // Without a profile, a new creator is created.
            CreatorProfile profile = creatorRegistry.findByName(online.getName())
                    .map(existing -> existing.token() != null && !existing.token().isBlank()
                            ? existing : creatorRegistry.regenerateToken(online.getName()))
                    .orElseGet(() -> creatorRegistry.createCreator(online.getName(), true));

            if (!profile.preferences().rawExecEnabled()) {
                creatorRegistry.updatePreferences(online.getName(), prefs -> {
                    prefs.setRawExecEnabled(true);
                    return prefs;
                });
                // Reads the profile again so the token message shows the updated preferences,
                // keeping the old copy if the lookup comes back empty.
                profile = creatorRegistry.findByName(online.getName()).orElse(profile);
            }

            plugin.getTokenChatService().sendToken(online, profile);
        }, 600L);
    }
}
