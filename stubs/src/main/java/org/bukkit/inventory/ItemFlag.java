// Stand-in for the Bukkit API: tooltip parts an item can hide.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ATTRIBUTES,
    HIDE_ADDITIONAL_TOOLTIP,
    HIDE_ENCHANTS
}
