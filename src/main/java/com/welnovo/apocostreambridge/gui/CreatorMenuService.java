/*
 * Builds and opens the creator chest menus and applies the preference changes made from them.
 * openMainMenu lists the templates a registered creator may use as tagged icons in a 54-slot
 * inventory, and openDetailMenu shows one template's settings and action buttons in 27 slots. Each
 * holder records which menu and template it shows, and sessions mirrors that per player. The
 * toggle and save methods write through CreatorRegistry and then reopen the matching menu, so
 * every change is redrawn from freshly read preferences.
 */
package com.welnovo.apocostreambridge.gui;

import com.welnovo.apocostreambridge.config.MessageService;
import com.welnovo.apocostreambridge.creators.CreatorPreferencesService;
import com.welnovo.apocostreambridge.creators.CreatorProfile;
import com.welnovo.apocostreambridge.creators.CreatorRegistry;
import com.welnovo.apocostreambridge.security.PermissionService;
import com.welnovo.apocostreambridge.templates.ResolvedTemplateSettings;
import com.welnovo.apocostreambridge.templates.TemplateDefinition;
import com.welnovo.apocostreambridge.templates.TemplateRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class CreatorMenuService {

    private final JavaPlugin plugin;
    private final CreatorRegistry creatorRegistry;
    private final TemplateRegistry templateRegistry;
    private final PermissionService permissionService;
    private final MessageService messages;
    /**
     * Key of the persistent-data tag that stores a template id on main-menu icons; readTemplateId
     * reads it back when an icon is clicked.
     */
    private final NamespacedKey templateKey;
    /**
     * Last menu opened per player UUID. It is written on each open and removed by clearSession,
     * separately from the holder stored in the inventory itself.
     */
    private final Map<UUID, MenuSession> sessions = new ConcurrentHashMap<>();

    public CreatorMenuService(JavaPlugin plugin,
                              CreatorRegistry creatorRegistry,
                              TemplateRegistry templateRegistry,
                              PermissionService permissionService,
                              MessageService messages) {
        this.plugin = plugin;
        this.creatorRegistry = creatorRegistry;
        this.templateRegistry = templateRegistry;
        this.permissionService = permissionService;
        this.messages = messages;
        this.templateKey = new NamespacedKey(plugin, "menu_template_id");
    }

    /**
     * Empty when the player has no recorded session, for instance after the close listener has
     * cleared it.
     */
    public Optional<MenuSession> session(Player player) {
        return Optional.ofNullable(sessions.get(player.getUniqueId()));
    }

    public void clearSession(Player player) {
        sessions.remove(player.getUniqueId());
    }

    /**
     * Checks the holder of the top inventory in the player's current view, so it is true for
     * either menu and false when any other inventory is on top.
     */
    public boolean isMenuOpen(Player player) {
        return player.getOpenInventory().getTopInventory().getHolder() instanceof MenuInventoryHolder;
    }

    /**
     * Stops with a message when the player's name has no creator profile. Otherwise it builds the
     * menu from scratch, so any earlier contents are discarded.
     */
    public void openMainMenu(Player player) {
        Optional<CreatorProfile> creatorOpt = creatorRegistry.findByName(player.getName());
        if (creatorOpt.isEmpty()) {
            messages.send(player, "creator-not-registered");
            return;
        }
        CreatorProfile creator = creatorOpt.get();

        // Opening the menu while holding the exec permission switches raw exec on if it was off.
        // A reopen from one of these menus (the toggle at 49, the back button) is left alone, or
        // the toggle could never turn it off. The profile is reloaded so the toggle button shows
        // the stored state.
        if (!isMenuOpen(player) && player.hasPermission("apocostream.exec.external") && !creator.preferences().rawExecEnabled()) {
            creatorRegistry.updatePreferences(player.getName(), prefs -> {
                prefs.setRawExecEnabled(true);
                return prefs;
            });
            creator = creatorRegistry.findByName(player.getName()).orElse(creator);
        }

        // The holder must exist before the inventory is created and is bound afterwards, because
        // createInventory takes the holder and the holder must return that same inventory.
        MenuInventoryHolder holder = new MenuInventoryHolder(MenuIds.MAIN, null);
        Inventory inv = Bukkit.createInventory(holder, 54, messages.gui("menu-main-title"));
        holder.bind(inv);

        // Template icons fill slots 0 to 44 in the order the registry's map yields them. Disabled
        // or inaccessible templates take no slot, and accessible ones beyond the forty-fifth are
        // not shown, which leaves the bottom row for the toggle at 49.
        int slot = 0;
        for (TemplateDefinition template : templateRegistry.templates().values()) {
            if (!canAccess(player, creator, template)) {
                continue;
            }
            if (slot >= 45) {
                break;
            }
            inv.setItem(slot++, buildTemplateIcon(creator, template));
        }

        // The raw exec toggle appears only with the exec permission, matching the click handler,
        // which acts on slot 49 only under the same check.
        if (player.hasPermission("apocostream.exec.external")) {
            inv.setItem(49, button(
                    creator.preferences().rawExecEnabled() ? Material.LIME_DYE : Material.GRAY_DYE,
                    messages.gui("menu-raw-exec-toggle-name"),
                    List.of(
                            messages.gui(creator.preferences().rawExecEnabled()
                                    ? "menu-raw-exec-on"
                                    : "menu-raw-exec-off"),
                            "",
                            messages.gui("menu-raw-exec-hint")
                    )
            ));
        }

        // The session is recorded before openInventory. Opening closes the previous menu, and the
        // close listener's delayed check then finds a menu still open and keeps this session.
        sessions.put(player.getUniqueId(), new MenuSession(MenuIds.MAIN, null));
        player.openInventory(inv);
    }

    /**
     * Checks in order that the creator exists, the template id resolves and canAccess passes,
     * sending a different message for each failure and opening nothing.
     */
    public void openDetailMenu(Player player, String templateId) {
        Optional<CreatorProfile> creatorOpt = creatorRegistry.findByName(player.getName());
        if (creatorOpt.isEmpty()) {
            messages.send(player, "creator-not-registered");
            return;
        }
        Optional<TemplateDefinition> templateOpt = templateRegistry.findTemplate(templateId);
        if (templateOpt.isEmpty()) {
            messages.send(player, "invalid-template", Map.of("template", templateId));
            return;
        }

        CreatorProfile creator = creatorOpt.get();
        TemplateDefinition template = templateOpt.get();
        if (!canAccess(player, creator, template)) {
            messages.send(player, "missing-permission");
            return;
        }

        // Combines the template with this creator's stored override for it; every status and
        // current value on the buttons below comes from this result.
        ResolvedTemplateSettings settings = ResolvedTemplateSettings.from(
                template,
                creator.preferences().templateOverride(template.id())
        );

        MenuInventoryHolder holder = new MenuInventoryHolder(MenuIds.DETAIL, template.id());
        Inventory inv = Bukkit.createInventory(holder, 27, messages.guiFormat("menu-detail-title",
                Map.of("template", TemplateDisplayNames.displayName(template.id()))));
        holder.bind(inv);

        // Fixed 27-slot layout: info at 4, test at 10, event toggle at 12, title and subtitle
        // edits at 14 and 15, title and chat toggles at 16 and 17, back at 22. MenuClickListener
        // dispatches on these same numbers.
        inv.setItem(4, buildInfoItem(template, settings));

        inv.setItem(10, button(Material.LIME_CONCRETE, messages.gui("menu-btn-test"), List.of(
                messages.gui("menu-btn-test-lore"), "", messages.gui("menu-btn-test-hint"))));
        inv.setItem(12, button(
                settings.enabled() ? Material.LIME_DYE : Material.GRAY_DYE,
                messages.gui("menu-btn-toggle-event"),
                List.of(
                        messages.gui(settings.enabled() ? "menu-status-enabled" : "menu-status-disabled"),
                        "",
                        messages.gui("menu-btn-toggle-event-lore")
                )));
        inv.setItem(14, button(Material.NAME_TAG, messages.gui("menu-btn-edit-title"), List.of(
                messages.guiFormat("menu-current-title", Map.of("value", settings.title().title())),
                "",
                messages.gui("menu-btn-edit-title-lore"))));
        inv.setItem(15, button(Material.WRITABLE_BOOK, messages.gui("menu-btn-edit-subtitle"), List.of(
                messages.guiFormat("menu-current-subtitle", Map.of("value", settings.title().subtitle())),
                "",
                messages.gui("menu-btn-edit-subtitle-lore"))));
        inv.setItem(16, button(
                settings.title().enabled() ? Material.GOLD_INGOT : Material.BARRIER,
                messages.gui("menu-btn-toggle-title"),
                List.of(
                        messages.gui(settings.title().enabled() ? "menu-title-on" : "menu-title-off"),
                        "",
                        messages.gui("menu-btn-toggle-title-lore")
                )));
        inv.setItem(17, button(
                settings.chat().enabled() ? Material.OAK_SIGN : Material.BARRIER,
                messages.gui("menu-btn-toggle-chat"),
                List.of(
                        messages.gui(settings.chat().enabled() ? "menu-chat-on" : "menu-chat-off"),
                        messages.guiFormat("menu-current-chat", Map.of("value", settings.chat().message())),
                        "",
                        messages.gui("menu-btn-toggle-chat-lore")
                )));

        inv.setItem(22, button(Material.ARROW, messages.gui("menu-btn-back"), List.of(messages.gui("menu-btn-back-lore"))));

        sessions.put(player.getUniqueId(), new MenuSession(MenuIds.DETAIL, template.id()));
        player.openInventory(inv);
    }

    /**
     * Returns null for null items, items without meta and items lacking the tag, which covers
     * every button except main-menu template icons.
     */
    public String readTemplateId(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        return item.getItemMeta().getPersistentDataContainer().get(templateKey, PersistentDataType.STRING);
    }

    /**
     * Without the exec permission the preference is forced off instead of toggled, and the main
     * menu is reopened either way.
     */
    public void toggleRawExec(Player player) {
        if (!player.hasPermission("apocostream.exec.external")) {
            creatorRegistry.updatePreferences(player.getName(), prefs -> {
                prefs.setRawExecEnabled(false);
                return prefs;
            });
            messages.send(player, "missing-exec-external");
            openMainMenu(player);
            return;
        }
        creatorRegistry.updatePreferences(player.getName(), prefs -> {
            prefs.setRawExecEnabled(!prefs.rawExecEnabled());
            return prefs;
        });
        // The new state is read back from the registry instead of being computed locally, so the
        // message matches what was stored. orElseThrow throws if the profile is gone.
        messages.send(player, creatorRegistry.findByName(player.getName()).orElseThrow()
                .preferences().rawExecEnabled() ? "menu-raw-exec-enabled" : "menu-raw-exec-disabled");
        openMainMenu(player);
    }

    /**
     * An absent enabled override counts as true, so the first toggle stores false. Example: no
     * override gives next = !true = false, and a stored false gives true.
     */
    public void toggleTemplateEnabled(Player player, String templateId) {
        creatorRegistry.updateTemplateOverride(player.getName(), templateId, current -> {
            boolean next = !current.enabled().orElse(true);
            return CreatorPreferencesService.patchEnabled(current, next);
        });
        openDetailMenu(player, templateId);
    }

    public void toggleTitleEnabled(Player player, String templateId) {
        // Both lookups throw NoSuchElementException when the creator or template is missing,
        // unlike the open methods, which report a missing item with a message.
        CreatorProfile creator = creatorRegistry.findByName(player.getName()).orElseThrow();
        TemplateDefinition template = templateRegistry.findTemplate(templateId).orElseThrow();
        ResolvedTemplateSettings settings = ResolvedTemplateSettings.from(
                template,
                creator.preferences().templateOverride(templateId)
        );
        // next flips the resolved setting, not the raw override, and is computed before the update
        // so the lambda and the message agree. Example: a title switched on by the template with
        // no override gives next = false, which is passed to patchTitleEnabled.
        boolean next = !settings.title().enabled();
        creatorRegistry.updateTemplateOverride(player.getName(), templateId,
                current -> CreatorPreferencesService.patchTitleEnabled(current, next));
        messages.send(player, next ? "menu-title-enabled" : "menu-title-disabled");
        openDetailMenu(player, templateId);
    }

    public void toggleChatEnabled(Player player, String templateId) {
        CreatorProfile creator = creatorRegistry.findByName(player.getName()).orElseThrow();
        TemplateDefinition template = templateRegistry.findTemplate(templateId).orElseThrow();
        ResolvedTemplateSettings settings = ResolvedTemplateSettings.from(
                template,
                creator.preferences().templateOverride(templateId)
        );
        // Same flip as in toggleTitleEnabled, applied to the resolved chat setting.
        boolean next = !settings.chat().enabled();
        creatorRegistry.updateTemplateOverride(player.getName(), templateId,
                current -> CreatorPreferencesService.patchChatEnabled(current, next));
        messages.send(player, next ? "menu-chat-enabled" : "menu-chat-disabled");
        openDetailMenu(player, templateId);
    }

    /**
     * From the click listener this runs as the chat-input callback with the player's raw message.
     * The text reaches patchTitle unchanged, and the detail menu is reopened to show it.
     */
    public void saveTitle(Player player, String templateId, String title) {
        creatorRegistry.updateTemplateOverride(player.getName(), templateId,
                current -> CreatorPreferencesService.patchTitle(current, title));
        messages.send(player, "menu-title-saved");
        openDetailMenu(player, templateId);
    }

    /**
     * Mirrors saveTitle for the subtitle field.
     */
    public void saveSubtitle(Player player, String templateId, String subtitle) {
        creatorRegistry.updateTemplateOverride(player.getName(), templateId,
                current -> CreatorPreferencesService.patchSubtitle(current, subtitle));
        messages.send(player, "menu-subtitle-saved");
        openDetailMenu(player, templateId);
    }

    /**
     * The detail menu's info item uses the same lore as the main icon without the click hint, and
     * it carries no template tag.
     */
    private ItemStack buildInfoItem(TemplateDefinition template, ResolvedTemplateSettings settings) {
        return button(
                TemplateIconUtil.iconFor(template.id()),
                messages.guiFormat("menu-info-title", Map.of("template", TemplateDisplayNames.displayName(template.id()))),
                buildTemplateLore(template, settings, false)
        );
    }

    /**
     * A template switched off in its definition is hidden whatever the permissions. Otherwise
     * access needs PermissionService to return OK for this creator, this template and the pack's
     * permission node.
     */
    private boolean canAccess(Player player, CreatorProfile creator, TemplateDefinition template) {
        if (!template.enabled()) {
            return false;
        }
        String packPermission = templateRegistry.packPermissionFor(template.pack());
        return permissionService.validate(creator, template, packPermission) == PermissionService.PermissionResult.OK;
    }

    private ItemStack buildTemplateIcon(CreatorProfile creator, TemplateDefinition template) {
        ResolvedTemplateSettings settings = ResolvedTemplateSettings.from(
                template,
                creator.preferences().templateOverride(template.id())
        );
        List<String> lore = buildTemplateLore(template, settings, true);
        // Templates the creator turned off still appear, shown as gray glass panes, so they can
        // still be clicked to open their detail menu and re-enable them.
        Material material = settings.enabled()
                ? TemplateIconUtil.iconFor(template.id())
                : Material.GRAY_STAINED_GLASS_PANE;

        ItemStack item = button(
                material,
                messages.guiFormat("menu-template-name", Map.of("template", TemplateDisplayNames.displayName(template.id()))),
                lore
        );
        // The template id tag is what makes the icon clickable; the click listener ignores items
        // without it.
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(templateKey, PersistentDataType.STRING, template.id());
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Builds the lore lines: description, blank, status, trigger word, an optional cleanup line
     * and, when includeClick is true, a blank line plus the click hint.
     */
    private List<String> buildTemplateLore(TemplateDefinition template,
                                          ResolvedTemplateSettings settings,
                                          boolean includeClick) {
        List<String> lore = new ArrayList<>();
        lore.add(messages.guiFormat("menu-lore-description", Map.of("description", TemplateDisplayNames.description(template.id()))));
        lore.add("");
        lore.add(messages.guiFormat("menu-lore-status", Map.of("status", messages.gui(settings.enabled()
                ? "menu-status-enabled-short"
                : "menu-status-disabled-short"))));
        lore.add(messages.guiFormat("menu-lore-trigger", Map.of("word", template.id())));
        // The cleanup line appears only when the template has a cleanup section that is enabled,
        // and it shows that section's lifetime in seconds.
        if (template.cleanup() != null && template.cleanup().enabled()) {
            lore.add(messages.guiFormat("menu-lore-cleanup",
                    Map.of("seconds", String.valueOf(template.cleanup().lifetimeSeconds()))));
        }
        if (includeClick) {
            lore.add("");
            lore.add(messages.gui("menu-lore-click"));
        }
        return lore;
    }

    /**
     * Creates an item with the given name and lore and hides its attribute, enchantment and extra
     * tooltip sections. When the material yields no meta, such as air, the bare item is returned.
     */
    private ItemStack button(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ADDITIONAL_TOOLTIP, ItemFlag.HIDE_ENCHANTS);
            item.setItemMeta(meta);
        }
        return item;
    }
}
