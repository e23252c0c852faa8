// Stand-in for the Bukkit API: whatever an inventory belongs to.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
