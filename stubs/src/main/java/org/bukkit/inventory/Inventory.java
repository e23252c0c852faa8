// Stand-in for the Bukkit API: an inventory of numbered slots, with the holder it was made for.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);

    InventoryHolder getHolder();
}
