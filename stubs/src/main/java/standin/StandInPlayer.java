// Stand-in for a Minecraft server: an online player standing at the spawn point. What reaches
// their game client (messages, titles, chat components, inventories) is printed to the console.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public final class StandInPlayer extends StandInEntity implements Player {
    private final String name;
    private final Set<String> permissions;
    private final InventoryView idleView;
    private volatile boolean op;
    private volatile boolean online = true;
    private InventoryView view;

    StandInPlayer(StandInServer server, String name, boolean op, Collection<String> permissions) {
        // Offline-mode servers derive the UUID from the name, so it is the same at every join.
        super(server, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), "player",
                StandInServer.SPAWN, "");
        this.name = name;
        this.op = op;
        this.permissions = permissions.stream().map(p -> p.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        this.idleView = new InventoryView(this, new StandInInventory(null, 5, "Crafting"),
                new StandInInventory(null, 36, "Inventario"), "Crafting");
        this.view = idleView;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void setOffline() {
        online = false;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean op) {
        this.op = op;
    }

    /**
     * An op holds every permission; anyone else only those granted at join.
     */
    @Override
    public boolean hasPermission(String permission) {
        return op || permissions.contains(permission.toLowerCase(Locale.ROOT));
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + ChatColor.stripColor(message));
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print("[" + name + "] (título) " + ChatColor.stripColor(title) + " | " + ChatColor.stripColor(subtitle)
                + " (" + fadeIn + "/" + stay + "/" + fadeOut + ")");
    }

    /**
     * A component line is printed as its text, followed by what clicking each part does.
     */
    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                StringBuilder line = new StringBuilder(ChatColor.stripColor(BaseComponent.toLegacyText(components)));
                for (BaseComponent component : components) {
                    if (component.getClickEvent() != null) {
                        line.append(" (clic: ").append(component.getClickEvent().getAction())
                                .append(' ').append(component.getClickEvent().getValue()).append(')');
                    }
                }
                server.print("[" + name + "] " + line);
            }
        };
    }

    /**
     * Opening over another inventory closes that one first, with its close event.
     */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        String title = ((StandInInventory) inventory).title();
        view = new InventoryView(this, inventory, idleView.getBottomInventory(), title);
        server.print("[" + name + "] abre el inventario \"" + ChatColor.stripColor(title) + "\" (" + inventory.getSize() + " ranuras)");
        return view;
    }

    @Override
    public InventoryView getOpenInventory() {
        return view;
    }

    @Override
    public void closeInventory() {
        if (view == idleView) {
            return;
        }
        InventoryView closing = view;
        server.callEvent(new InventoryCloseEvent(closing));
        view = idleView;
        server.print("[" + name + "] cierra el inventario \"" + ChatColor.stripColor(closing.getTitle()) + "\"");
    }

    @Override
    String describe() {
        return super.describe() + " " + name;
    }
}
