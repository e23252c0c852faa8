package com.welnovo.apocostreambridge.gui;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Takes the chat line of a player who has a pending prompt, so it is not broadcast.
 */
public class ChatInputListener implements Listener {
    private final JavaPlugin plugin;
    private final ChatInputService chatInputService;

    public ChatInputListener(JavaPlugin plugin, ChatInputService chatInputService) {
        this.plugin = plugin;
        this.chatInputService = chatInputService;
    }

    // Chat arrives off the main thread, while the answer saves the creator and reopens a menu, so
    // it is handed to the main thread.
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (!chatInputService.hasPending(player)) {
            return;
        }
        event.setCancelled(true);
        String message = event.getMessage();
        Bukkit.getScheduler().runTask(plugin, () -> chatInputService.handle(player, message));
    }
}
