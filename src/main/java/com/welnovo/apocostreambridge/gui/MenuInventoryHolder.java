/*
 * Tags a menu inventory with its menu id and template id, so listeners can recognise plugin menus
 * by the holder type. bind must follow createInventory; until then getInventory returns null.
 */
package com.welnovo.apocostreambridge.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class MenuInventoryHolder implements InventoryHolder {

    private final String menuId;
    private final String templateId;
    private Inventory inventory;

    public MenuInventoryHolder(String menuId, String templateId) {
        this.menuId = menuId;
        this.templateId = templateId;
    }

    public String menuId() {
        return menuId;
    }

    public String templateId() {
        return templateId;
    }

    void bind(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
