/*
 * Routes clicks in the plugin's chest menus to CreatorMenuService, ChatInputService and the test
 * execution. Any click or drag while a MenuInventoryHolder inventory is on top is cancelled, so
 * items cannot be moved, and only clicks in that top inventory are then dispatched by menu id and
 * slot. On close, the player's session is cleared one tick later unless a chat prompt is pending
 * or another menu has opened.
 */
package com.welnovo.apocostreambridge.gui;

import com.welnovo.apocostreambridge.ApocoStreamBridgePlugin;
import com.welnovo.apocostreambridge.execution.TemplateExecutionService;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;

public class MenuClickListener implements Listener {

    private final ApocoStreamBridgePlugin plugin;
    private final CreatorMenuService menuService;
    private final ChatInputService chatInputService;
    private final TemplateExecutionService executionService;

    public MenuClickListener(ApocoStreamBridgePlugin plugin,
                             CreatorMenuService menuService,
                             ChatInputService chatInputService,
                             TemplateExecutionService executionService) {
        this.plugin = plugin;
        this.menuService = menuService;
        this.chatInputService = chatInputService;
        this.executionService = executionService;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!(event.getView().getTopInventory().getHolder() instanceof MenuInventoryHolder holder)) {
            return;
        }
        // Cancelling comes before the slot checks, so clicks in the player's own inventory under
        // the menu, including shift-clicks, are blocked too.
        event.setCancelled(true);
        if (event.getClickedInventory() == null || event.getClickedInventory() != event.getView().getTopInventory()) {
            return;
        }

        // getSlot is the index within the clicked inventory, which is the top menu at this point,
        // so it matches the slot numbers used when the menus were built.
        int slot = event.getSlot();
        ItemStack clicked = event.getCurrentItem();

        if (MenuIds.MAIN.equals(holder.menuId())) {
            handleMainClick(player, slot, clicked);
        } else if (MenuIds.DETAIL.equals(holder.menuId())) {
            handleDetailClick(player, holder.templateId(), slot);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof MenuInventoryHolder) {
            event.setCancelled(true);
        }
    }

    private void handleMainClick(Player player, int slot, ItemStack clicked) {
        // Slot 49 is handled before the item checks and only with the exec permission, the same
        // condition under which the toggle button is drawn.
        if (slot == 49 && player.hasPermission("apocostream.exec.external")) {
            menuService.toggleRawExec(player);
            return;
        }
        // Slots 45 and up form the bottom control row and never hold template icons.
        if (clicked == null || clicked.getType().isAir() || slot >= 45) {
            return;
        }
        String templateId = menuService.readTemplateId(clicked);
        if (templateId == null || templateId.isBlank()) {
            return;
        }
        menuService.openDetailMenu(player, templateId);
    }

    /**
     * The template id comes from the holder of the open detail menu, not from the clicked item.
     */
    private void handleDetailClick(Player player, String templateId, int slot) {
        if (templateId == null || templateId.isBlank()) {
            return;
        }
        switch (slot) {
            // The test completes asynchronously; its outcome is reported from a task scheduled on
            // the server's main thread, where the player message is sent.
            case 10 -> executionService.executeTest(player, templateId, "Prueba").whenComplete((result, ex) ->
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        if (result != null && result.success()) {
                            plugin.getMessageService().send(player, "menu-test-success", Map.of("template", templateId));
                        } else {
                            // A failed future has no result; report the exception instead
                            String reason = result != null ? result.message() : String.valueOf(ex);
                            plugin.getMessageService().send(player, "menu-test-fail", Map.of("reason", reason));
                        }
                    }));
            case 12 -> menuService.toggleTemplateEnabled(player, templateId);
            // The title and subtitle buttons close the menu and wait for a chat reply; the
            // callback saves the reply and reopens this detail menu.
            case 14 -> chatInputService.request(player, ChatInputType.TITLE, templateId,
                    text -> menuService.saveTitle(player, templateId, text));
            case 15 -> chatInputService.request(player, ChatInputType.SUBTITLE, templateId,
                    text -> menuService.saveSubtitle(player, templateId, text));
            case 16 -> menuService.toggleTitleEnabled(player, templateId);
            case 17 -> menuService.toggleChatEnabled(player, templateId);
            case 22 -> menuService.openMainMenu(player);
            default -> {
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        // A pending chat prompt means the close came from ChatInputService.request, so the session
        // is kept while the player types.
        if (chatInputService.hasPending(player)) {
            return;
        }
        if (!(event.getInventory().getHolder() instanceof MenuInventoryHolder)) {
            return;
        }
        // The check waits one tick because switching menus closes the old inventory before the new
        // one opens. If a menu is open by then, the session set by the new open is kept.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!menuService.isMenuOpen(player)) {
                menuService.clearSession(player);
            }
        }, 1L);
    }
}
