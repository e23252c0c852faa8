/*
 * Wires the plugin together and owns its services. onEnable writes the default config and messages
 * files, builds the services through initializeServices, binds /stream to its executor and tab
 * completer, schedules the entity cleanup task, registers listeners and starts the HTTP server.
 * reloadAll repeats the same sequence: stop HTTP, rebuild the services, re-register listeners,
 * start HTTP. An HTTP start failure is logged but not fatal, while any other exception during
 * enable disables the plugin. The getters return whichever instances the latest enable or reload
 * built, so objects that kept an older reference keep using it.
 */
package com.welnovo.apocostreambridge;

import com.welnovo.apocostreambridge.commands.ApocoStreamCommand;
import com.welnovo.apocostreambridge.commands.StreamTabCompleter;
import com.welnovo.apocostreambridge.config.MessageService;
import com.welnovo.apocostreambridge.config.PluginConfig;
import com.welnovo.apocostreambridge.creators.CreatorRegistry;
import com.welnovo.apocostreambridge.creators.TokenChatService;
import com.welnovo.apocostreambridge.creators.TokenService;
import com.welnovo.apocostreambridge.entities.EntityCleanupTask;
import com.welnovo.apocostreambridge.entities.EntityLimitService;
import com.welnovo.apocostreambridge.entities.EntityTrackerService;
import com.welnovo.apocostreambridge.execution.ChatBroadcastService;
import com.welnovo.apocostreambridge.execution.ConsoleCommandService;
import com.welnovo.apocostreambridge.execution.SyncExecutionBridge;
import com.welnovo.apocostreambridge.execution.TemplateExecutionService;
import com.welnovo.apocostreambridge.execution.TitleService;
import com.welnovo.apocostreambridge.gui.ChatInputListener;
import com.welnovo.apocostreambridge.gui.ChatInputService;
import com.welnovo.apocostreambridge.gui.CreatorMenuService;
import com.welnovo.apocostreambridge.gui.MenuClickListener;
import com.welnovo.apocostreambridge.http.WebServerManager;
import com.welnovo.apocostreambridge.listeners.OpTokenJoinListener;
import com.welnovo.apocostreambridge.logging.EventLogService;
import com.welnovo.apocostreambridge.placeholders.PlaceholderService;
import com.welnovo.apocostreambridge.security.PermissionService;
import com.welnovo.apocostreambridge.templates.TemplateRegistry;

import java.io.IOException;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

public class ApocoStreamBridgePlugin extends JavaPlugin {
    private PluginConfig pluginConfig;
    private MessageService messageService;
    private CreatorRegistry creatorRegistry;
    private TemplateRegistry templateRegistry;
    private TemplateExecutionService templateExecutionService;
    private WebServerManager webServerManager;
    private EntityTrackerService entityTrackerService;
    private SyncExecutionBridge syncExecutionBridge;
    private CreatorMenuService creatorMenuService;
    private ChatInputService chatInputService;
    private PermissionService permissionService;
    private TokenChatService tokenChatService;
    /**
     * Set true only after webServerManager.start() returns without an IOException and cleared by
     * stopHttpServer; the status subcommand reports it.
     */
    private boolean httpServerRunning;

    @Override
    public void onEnable() {
        try {
            // Both calls leave existing files alone, since saveDefaultConfig skips an existing
            // config.yml and the false flag keeps an existing messages.yml; they run before
            // initializeServices, which reads both.
            saveDefaultConfig();
            saveResource("messages.yml", false);
            initializeServices();

            ApocoStreamCommand streamCommand = new ApocoStreamCommand(this);
            StreamTabCompleter tabCompleter = new StreamTabCompleter(this);
            // getCommand returns null when plugin.yml declares no "stream" command; the plugin
            // then stays enabled without a bound command.
            PluginCommand stream = getCommand("stream");
            if (stream != null) {
                stream.setExecutor(streamCommand);
                stream.setTabCompleter(tabCompleter);
            }

            // A delay and period of 20 ticks run the cleanup once a second at the normal tick
            // rate. The task holds this tracker instance, which is why initializeServices reuses
            // the tracker instead of replacing it.
            Bukkit.getScheduler().runTaskTimer(this, new EntityCleanupTask(entityTrackerService), 20L, 20L);
            registerListeners();
            startHttpServer();
        } catch (Exception e) {
            getLogger().severe("Error al iniciar ApocoStreamBridge: " + e.getMessage());
            e.printStackTrace();
            Bukkit.getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        stopHttpServer();
    }

    /**
     * The HTTP server must stop before initializeServices replaces webServerManager; otherwise the
     * old manager would be lost while still holding its host and port. The cleanup task is not
     * rescheduled, because it keeps the reused tracker.
     */
    public void reloadAll() {
        stopHttpServer();
        initializeServices();
        registerListeners();
        startHttpServer();
    }

    /**
     * The menu and chat listeners are handed the services of the moment, and initializeServices
     * replaces them, so the listeners of the last enable or reload are dropped and new ones
     * registered. The op join listener reads them from the plugin when its delayed task runs.
     */
    private void registerListeners() {
        HandlerList.unregisterAll(this);
        Bukkit.getPluginManager().registerEvents(new MenuClickListener(this, creatorMenuService, chatInputService, templateExecutionService), this);
        Bukkit.getPluginManager().registerEvents(new ChatInputListener(this, chatInputService), this);
        Bukkit.getPluginManager().registerEvents(new OpTokenJoinListener(this), this);
    }

    private void initializeServices() {
        // Re-reads config.yml from disk, so PluginConfig and the template registry see edits made
        // since the last load.
        reloadConfig();
        this.pluginConfig = new PluginConfig(getConfig());
        this.messageService = new MessageService(this);
        messageService.reload();

        this.tokenChatService = new TokenChatService(messageService);

        TokenService tokenService = new TokenService();
        this.creatorRegistry = new CreatorRegistry(this, tokenService);
        creatorRegistry.loadAll();

        this.templateRegistry = new TemplateRegistry();
        templateRegistry.load(getConfig(), pluginConfig);

        // Created only once and kept across reloads, because the running cleanup task references
        // it. It is rescanned on every enable or reload using the current default lifetime.
        if (entityTrackerService == null) {
            this.entityTrackerService = new EntityTrackerService(this);
        }
        entityTrackerService.rebuildFromLoadedWorlds(pluginConfig.cleanupDefaults().lifetimeSeconds());

        EntityLimitService entityLimitService = new EntityLimitService(entityTrackerService);
        EventLogService eventLogService = new EventLogService(this, messageService, pluginConfig.logIp());

        PlaceholderService placeholderService = new PlaceholderService();
        this.permissionService = new PermissionService();

        // A new execution service is built on each call. The menu listener, the sync bridge and
        // the web server manager receive this instance, so they must be rebuilt after it, as
        // reloadAll does.
        this.templateExecutionService = new TemplateExecutionService(
                pluginConfig,
                creatorRegistry,
                templateRegistry,
                permissionService,
                placeholderService,
                new ConsoleCommandService(this),
                new TitleService(),
                new ChatBroadcastService(placeholderService),
                eventLogService,
                messageService,
                entityTrackerService,
                entityLimitService
        );

        this.syncExecutionBridge = new SyncExecutionBridge(this, templateExecutionService);
        this.webServerManager = new WebServerManager(this, pluginConfig, templateExecutionService, syncExecutionBridge);
        this.chatInputService = new ChatInputService(messageService);
        this.creatorMenuService = new CreatorMenuService(this, creatorRegistry, templateRegistry, permissionService, messageService);
    }

    /**
     * Only an IOException is absorbed here: it leaves the flag false and keeps /stream working
     * until a reload retries. Any other exception propagates, to onEnable's catch or to the reload
     * caller.
     */
    private void startHttpServer() {
        try {
            webServerManager.start();
            httpServerRunning = true;
            getLogger().info(messageService.format("http-started",
                    Map.of("host", pluginConfig.host(), "port", String.valueOf(pluginConfig.port()))));
        } catch (IOException e) {
            httpServerRunning = false;
            getLogger().severe("No se pudo iniciar HTTP en " + pluginConfig.host() + ":" + pluginConfig.port() + " — " + e.getMessage());
            getLogger().severe("Los comandos /stream siguen disponibles. Cambia http.port en config.yml o libera el puerto y usa /stream reload.");
        }
    }

    /**
     * The null checks cover onDisable running after enable failed before the web server manager or
     * the message service was created.
     */
    private void stopHttpServer() {
        if (webServerManager != null) {
            webServerManager.stop();
            httpServerRunning = false;
            if (messageService != null) {
                getLogger().info(messageService.get("http-stopped"));
            }
        }
    }

    public boolean isHttpServerRunning() {
        return httpServerRunning;
    }

    public PluginConfig getPluginConfig() {
        return pluginConfig;
    }

    public MessageService getMessageService() {
        return messageService;
    }

    public CreatorRegistry getCreatorRegistry() {
        return creatorRegistry;
    }

    public TemplateRegistry getTemplateRegistry() {
        return templateRegistry;
    }

    public TemplateExecutionService getTemplateExecutionService() {
        return templateExecutionService;
    }

    public EntityTrackerService getEntityTrackerService() {
        return entityTrackerService;
    }

    public CreatorMenuService getCreatorMenuService() {
        return creatorMenuService;
    }

    public TokenChatService getTokenChatService() {
        return tokenChatService;
    }
}
