/*
 * Sends a creator their token in chat. The token-copy-hint text comes from MessageService, then a
 * two-part component line follows whose token part copies the token to the clipboard on click and
 * shows a hover hint. It uses the Spigot BungeeCord chat API through player.spigot().
 */
package com.welnovo.apocostreambridge.creators;

import com.welnovo.apocostreambridge.config.MessageService;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

public class TokenChatService {
    private final MessageService messages;

    public TokenChatService(MessageService messages) {
        this.messages = messages;
    }

    public void sendToken(Player player, CreatorProfile profile) {
        messages.send(player, "token-copy-hint");
        TextComponent prefix = new TextComponent("Token: ");
        prefix.setColor(ChatColor.AQUA);
        TextComponent token = new TextComponent(profile.token());
        token.setColor(ChatColor.YELLOW);
        token.setBold(true);
        // The click copies exactly profile.token(); the hover text is fixed here and not read from
        // messages.yml.
        token.setClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, profile.token()));
        token.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("Click para copiar el token").color(ChatColor.GREEN).create()));
        player.spigot().sendMessage(new BaseComponent[]{prefix, token});
    }
}
