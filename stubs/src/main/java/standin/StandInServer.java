// Stand-in for a Minecraft server (none can be had here): one world, online players, a console,
// plug-in commands from plugin.yml, event dispatch and a few vanilla commands, behind the Bukkit
// API. Everything a player or the console would see is printed, and kept for tests in output().
package standin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public final class StandInServer implements Server, PluginManager {
    /** Players stand here; a summon without coordinates puts the mob one block beside them. */
    static final double[] SPAWN = {0, 64, 0};

    private final File folder;
    private final Logger logger = Logger.getAnonymousLogger();
    private final StandInScheduler scheduler;
    private final StandInWorld world = new StandInWorld();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            print(ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    private StandInServer(File folder) {
        this.folder = folder;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " " + record.getLevel() + "]: "
                        + ChatColor.stripColor(record.getMessage())
                        + (record.getThrown() == null ? "" : " — " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        this.scheduler = new StandInScheduler(logger);
    }

    /**
     * Starts the main thread and makes this the server Bukkit hands calls to.
     */
    public static StandInServer start(File folder) {
        StandInServer server = new StandInServer(folder);
        Bukkit.setServer(server);
        return server;
    }

    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    /**
     * Every line printed so far, oldest first.
     */
    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    // ---- The Bukkit API ----

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // Bukkit's getOnlinePlayers is a live view, while this stub returns a copy taken at the
        // call.
        return List.copyOf(players.values());
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }

    @Override
    public Entity getEntity(UUID uuid) {
        return world.getEntity(uuid);
    }

    StandInWorld world() {
        return world;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public boolean isPrimaryThread() {
        return scheduler.isPrimaryThread();
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // Bukkit rejects a chest inventory whose size is not a multiple of 9 with an
        // IllegalArgumentException, but this stub accepts any size, including zero.
        return new StandInInventory(owner, size, title);
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /**
     * A plug-in command goes to its executor; otherwise it is taken as a vanilla command.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        PluginCommand command = findCommand(parts[0]);
        if (command != null && command.getExecutor() != null) {
            // Bukkit's PluginCommand first checks the command's permission and, when the executor
            // returns false, sends the usage from plugin.yml; here the executor is called directly
            // and false just comes back.
            return command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        }
        runVanilla(sender, line, parts);
        // A server answers a command nobody registered with an unknown-command message and false,
        // but here every such line counts as run.
        return true;
    }

    /**
     * `say` broadcasts, `summon TYPE [x y z] [nbt]` spawns a mob beside the players (a `~`
     * coordinate counts from there), `execute … run COMMAND` runs the command, `op` and `deop`
     * change a player's op flag, and any other command is only printed as run.
     */
    private void runVanilla(CommandSender sender, String line, String[] parts) {
        String verb = parts[0].toLowerCase(Locale.ROOT);
        String rest = line.substring(parts[0].length()).trim();
        switch (verb) {
            case "say" -> broadcast("[" + (sender == console ? "Server" : sender.getName()) + "] " + rest);
            case "summon" -> summon(parts);
            case "execute" -> {
                int run = line.indexOf(" run ");
                if (run < 0) {
                    print(sender.getName() + " ejecutó: /" + line);
                } else {
                    dispatchCommand(sender, line.substring(run + 5).trim());
                }
            }
            case "op", "deop" -> {
                Player player = parts.length > 1 ? getPlayerExact(parts[1]) : null;
                if (player == null) {
                    print("No hay ningún jugador conectado con ese nombre");
                } else {
                    player.setOp(verb.equals("op"));
                    print(player.getName() + (verb.equals("op") ? " ahora es operador" : " ya no es operador"));
                }
            }
            default -> print(sender.getName() + " ejecutó: /" + line);
        }
    }

    private void summon(String[] parts) {
        if (parts.length < 2) {
            print("Uso: summon TIPO [x y z] [nbt]");
            return;
        }
        String type = parts[1].toLowerCase(Locale.ROOT).replace("minecraft:", "");
        double[] beside = {SPAWN[0] + 1, SPAWN[1], SPAWN[2]};
        double[] position = beside;
        int nbtStart = 2;
        if (parts.length >= 5) {
            try {
                double[] given = new double[3];
                for (int i = 0; i < 3; i++) {
                    String coordinate = parts[2 + i];
                    given[i] = coordinate.startsWith("~")
                            ? beside[i] + (coordinate.length() > 1 ? Double.parseDouble(coordinate.substring(1)) : 0)
                            : Double.parseDouble(coordinate);
                }
                position = given;
                nbtStart = 5;
            } catch (NumberFormatException e) {
                // Not three coordinates: the mob stands beside the players and the rest is NBT.
            }
        }
        // The NBT text is only kept and printed with the entity, and unlike vanilla summon, none
        // of its tags are applied.
        StandInEntity entity = StandInEntity.create(this, type, position,
                String.join(" ", Arrays.copyOfRange(parts, nbtStart, parts.length)));
        world.add(entity);
        print("Invocado: " + entity.describe());
    }

    private void broadcast(String line) {
        print(line);
        players.values().forEach(player -> player.sendMessage(line));
    }

    private PluginCommand findCommand(String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.isEnabled() ? plugin.getCommand(label) : null;
            if (command != null) {
                return command;
            }
        }
        return null;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit also scans the listener's inherited public methods and refuses a disabled
        // plug-in, while this stub finds only handlers declared on the listener's own class, from
        // any plug-in.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                HandlerList.register(new HandlerList.Registration(plugin, listener, method, handler.priority(), handler.ignoreCancelled()));
            }
        }
    }

    /**
     * A handler that throws is logged, and the others still run.
     */
    @Override
    public void callEvent(Event event) {
        // Bukkit throws when an asynchronous event is called on the main thread or a synchronous
        // one off it, but this stub calls handlers on whatever thread it is in.
        for (HandlerList.Registration registration : HandlerList.getRegisteredListeners()) {
            if (!registration.method().getParameterTypes()[0].isInstance(event)
                    || (registration.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled())) {
                continue;
            }
            try {
                registration.method().invoke(registration.listener(), event);
            } catch (InvocationTargetException e) {
                logger.log(Level.SEVERE, "No se pudo pasar " + event.getClass().getSimpleName() + " a "
                        + registration.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        JavaPluginLoader.disablePlugin((JavaPlugin) plugin);
        scheduler.cancelTasks(plugin);
    }

    // ---- The host's part: what the console start and tests do ----

    public <T> T sync(Callable<T> work) {
        return scheduler.call(work);
    }

    public void advance(long ticks) {
        scheduler.advance(ticks);
    }

    /**
     * Loads a plug-in jar (or classes folder) with its data folder in plugins/, and enables it.
     */
    public JavaPlugin loadPlugin(File source) {
        return sync(() -> {
            JavaPlugin plugin = JavaPluginLoader.loadPlugin(this, source, new File(folder, "plugins"));
            plugins.add(plugin);
            JavaPluginLoader.enablePlugin(plugin);
            return plugin;
        });
    }

    public void stop() {
        sync(() -> {
            plugins.forEach(this::disablePlugin);
            return null;
        });
        scheduler.shutdown();
    }

    public StandInPlayer join(String name, boolean op, Collection<String> permissions) {
        return sync(() -> {
            if (getPlayerExact(name) != null) {
                throw new IllegalArgumentException(name + " ya está conectado");
            }
            StandInPlayer player = new StandInPlayer(this, name, op, permissions);
            players.put(name.toLowerCase(Locale.ROOT), player);
            world.add(player);
            print(name + " se unió a la partida" + (op ? " (operador)" : "") + (permissions.isEmpty() ? "" : " con " + permissions));
            callEvent(new PlayerJoinEvent(player));
            return player;
        });
    }

    public void quit(String name) {
        sync(() -> {
            StandInPlayer player = player(name);
            player.closeInventory();
            player.setOffline();
            players.remove(name.toLowerCase(Locale.ROOT));
            world.remove(player);
            // A server fires PlayerQuitEvent when a player leaves, but no quit event is called
            // here, only the close event of an open inventory.
            print(name + " salió de la partida");
            return null;
        });
    }

    public StandInPlayer player(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            throw new IllegalArgumentException("No hay ningún jugador conectado llamado " + name);
        }
        return player;
    }

    /**
     * A line typed at the console.
     */
    public void command(String line) {
        sync(() -> dispatchCommand(console, line));
    }

    /**
     * A line a player types in chat starting with '/'.
     */
    public void perform(String name, String line) {
        sync(() -> dispatchCommand(player(name), line));
    }

    /**
     * The suggestions for a partly typed command line; a trailing space starts a new argument.
     */
    public List<String> tabComplete(CommandSender sender, String line) {
        return sync(() -> {
            String[] parts = (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
            PluginCommand command = findCommand(parts[0]);
            // Bukkit's PluginCommand falls back to an executor that is also a tab completer, then
            // to online player names, while this stub gives an empty list when there is no
            // completer.
            if (parts.length < 2 || command == null || command.getTabCompleter() == null) {
                return List.of();
            }
            return command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        });
    }

    /**
     * Chat is fired off the main thread, as on a server; a line no listener cancelled reaches
     * everyone.
     */
    public void chat(String name, String text) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player(name), text);
        callEvent(event);
        if (!event.isCancelled()) {
            // The broadcast uses the text as typed, so a listener changing the event's message or
            // format changes nothing here, unlike on a server.
            broadcast("<" + name + "> " + text);
        }
    }

    /**
     * A left click on a raw slot of the open view: slots past the top inventory are the player's
     * own. Unless a listener cancels it, the item is picked up out of the slot. Returns whether it
     * was cancelled.
     */
    public boolean click(String name, int rawSlot) {
        return sync(() -> {
            StandInPlayer player = player(name);
            InventoryView view = player.getOpenInventory();
            int topSize = view.getTopInventory().getSize();
            Inventory clicked = rawSlot < topSize ? view.getTopInventory() : view.getBottomInventory();
            int slot = rawSlot < topSize ? rawSlot : rawSlot - topSize;
            if (slot < 0 || slot >= clicked.getSize()) {
                throw new IllegalArgumentException("La ranura " + rawSlot + " no está en el inventario abierto");
            }
            // The click is printed before what the listeners do with it, as the player sees it.
            print("[" + name + "] clic en la ranura " + rawSlot);
            InventoryClickEvent event = new InventoryClickEvent(view, clicked, slot);
            callEvent(event);
            ItemStack item = clicked.getItem(slot);
            if (event.isCancelled()) {
                print("[" + name + "] clic cancelado, nada se mueve");
            } else if (item != null) {
                clicked.setItem(slot, null);
                print("[" + name + "] recoge " + item.getType() + " de la ranura " + rawSlot);
            }
            return event.isCancelled();
        });
    }

    public void close(String name) {
        sync(() -> {
            player(name).closeInventory();
            return null;
        });
    }

    /**
     * The open top inventory: its title, then one line per filled slot with item, name and lore.
     */
    public List<String> describeInventory(String name) {
        return sync(() -> {
            InventoryView view = player(name).getOpenInventory();
            Inventory top = view.getTopInventory();
            List<String> lines = new ArrayList<>();
            lines.add("\"" + ChatColor.stripColor(view.getTitle()) + "\" (" + top.getSize() + " ranuras)");
            for (int slot = 0; slot < top.getSize(); slot++) {
                ItemStack item = top.getItem(slot);
                if (item == null) {
                    continue;
                }
                ItemMeta meta = item.getItemMeta();
                String text = slot + ": " + item.getType();
                if (meta != null && meta.getDisplayName() != null) {
                    text += " \"" + ChatColor.stripColor(meta.getDisplayName()) + "\"";
                }
                if (meta != null && meta.getLore() != null) {
                    text += " | " + ChatColor.stripColor(String.join(" | ", meta.getLore()));
                }
                lines.add(text);
            }
            return lines;
        });
    }

    public List<String> describeEntities() {
        return world.entities().stream().map(StandInEntity::describe).toList();
    }
}
