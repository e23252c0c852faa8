// Stand-in for the Bukkit API: an item of a type, whose meta is handed out as a copy and set back.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /**
     * Air has no meta, as on a server.
     */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta == null ? new ItemMeta() : meta.copy();
    }

    public void setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.copy();
    }
}
