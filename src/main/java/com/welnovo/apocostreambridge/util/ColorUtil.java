package com.welnovo.apocostreambridge.util;

import net.md_5.bungee.api.ChatColor;

public final class ColorUtil {
    private ColorUtil() {
    }

    /**
     * Turns '&' colour codes into the section-sign form the game client reads. Null gives "".
     */
    public static String colorize(String text) {
        return text == null ? "" : ChatColor.translateAlternateColorCodes('&', text);
    }
}
