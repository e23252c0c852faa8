// Stand-in for the Bukkit API: a human, as inventory events name the player.
package org.bukkit.entity;

public interface HumanEntity extends Entity {
}
