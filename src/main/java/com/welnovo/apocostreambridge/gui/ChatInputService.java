/*
 * Holds at most one pending chat prompt per player, keyed by UUID. request stores a callback and
 * prompts the player. handle consumes the next message: the word cancel or cancelar, in any case,
 * cancels the prompt, and any other text goes to the callback. cancel sends the cancelled message
 * only when a prompt existed.
 */
package com.welnovo.apocostreambridge.gui;

import com.welnovo.apocostreambridge.config.MessageService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

public class ChatInputService {

    private final MessageService messages;
    private final Map<UUID, PendingInput> pending = new ConcurrentHashMap<>();

    private record PendingInput(ChatInputType type, String templateId, Consumer<String> callback) {}

    public ChatInputService(MessageService messages) {
        this.messages = messages;
    }

    public boolean hasPending(Player player) {
        return pending.containsKey(player.getUniqueId());
    }

    /**
     * The entry is stored before the inventory is closed, so the close listener already sees the
     * pending prompt. A second request replaces any earlier one.
     */
    public void request(Player player, ChatInputType type, String templateId, Consumer<String> callback) {
        pending.put(player.getUniqueId(), new PendingInput(type, templateId, callback));
        player.closeInventory();
        String key = type == ChatInputType.TITLE ? "menu-chat-prompt-title" : "menu-chat-prompt-subtitle";
        messages.send(player, key, Map.of("template", templateId));
        messages.send(player, "menu-chat-prompt-cancel");
    }

    public boolean handle(Player player, String message) {
        // remove makes each prompt one-shot, even when the reply cancels it.
        PendingInput input = pending.remove(player.getUniqueId());
        if (input == null) {
            return false;
        }
        if (message.equalsIgnoreCase("cancelar") || message.equalsIgnoreCase("cancel")) {
            messages.send(player, "menu-chat-cancelled");
            return true;
        }
        input.callback().accept(message);
        return true;
    }

    public void cancel(Player player) {
        if (pending.remove(player.getUniqueId()) != null) {
            messages.send(player, "menu-chat-cancelled");
        }
    }
}
