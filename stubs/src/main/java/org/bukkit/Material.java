// Stand-in for the Bukkit API: the item types the plug-in names, and AIR.
package org.bukkit;

public enum Material {
    AIR,
    ARROW,
    BARRIER,
    BREWING_STAND,
    BUCKET,
    COMMAND_BLOCK,
    GLASS,
    GOLDEN_APPLE,
    GOLD_INGOT,
    GRASS_BLOCK,
    GRAY_DYE,
    GRAY_STAINED_GLASS_PANE,
    IRON_AXE,
    IRON_BARS,
    LIME_CONCRETE,
    LIME_DYE,
    NAME_TAG,
    OAK_SIGN,
    PAPER,
    ROTTEN_FLESH,
    SALMON,
    SCULK_SHRIEKER,
    SHULKER_SHELL,
    SOUL_SAND,
    SPIDER_EYE,
    TNT,
    TRIDENT,
    WITHER_SKELETON_SKULL,
    WRITABLE_BOOK;

    public boolean isAir() {
        return this == AIR;
    }
}
