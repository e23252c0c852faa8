/*
 * Sends one message to every online player. Placeholders from the map are filled in before color
 * codes are applied, so color codes inside substituted values are converted too.
 */
package com.welnovo.apocostreambridge.execution;

import com.welnovo.apocostreambridge.placeholders.PlaceholderService;
import com.welnovo.apocostreambridge.util.ColorUtil;

import java.util.Map;

import org.bukkit.Bukkit;

public class ChatBroadcastService {
  private final PlaceholderService placeholderService;

  public ChatBroadcastService(PlaceholderService placeholderService) {
    this.placeholderService = placeholderService;
  }

  public void broadcast(String messageTemplate, Map<String, String> vars) {
    String message = ColorUtil.colorize(placeholderService.apply(messageTemplate, vars));
    Bukkit.getOnlinePlayers().forEach(player -> player.sendMessage(message));
  }
}
