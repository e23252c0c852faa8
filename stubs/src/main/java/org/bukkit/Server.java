// Stand-in for the Bukkit API: the server, as the plug-in reaches it through Bukkit or getServer().
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only the methods the plug-in calls; the real Bukkit Server interface has far more.
 */
public interface Server {
    Collection<? extends Player> getOnlinePlayers();

    Player getPlayerExact(String name);

    List<World> getWorlds();

    Entity getEntity(UUID uuid);

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    boolean isPrimaryThread();

    Inventory createInventory(InventoryHolder owner, int size, String title);

    boolean dispatchCommand(CommandSender sender, String commandLine);

    ConsoleCommandSender getConsoleSender();

    Logger getLogger();
}
