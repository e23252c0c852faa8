// Stand-in for the Bukkit API: an armor stand.
package org.bukkit.entity;

public interface ArmorStand extends Entity {
}
