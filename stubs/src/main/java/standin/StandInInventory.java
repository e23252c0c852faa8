// Stand-in for a Minecraft server: an inventory of slots, with its holder and title.
package standin;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

final class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final String title;

    /**
     * Any size is accepted; Bukkit.createInventory rejects chest sizes not a multiple of nine.
     */
    StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    String title() {
        return title;
    }
}
