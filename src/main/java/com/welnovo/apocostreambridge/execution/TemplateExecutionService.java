/*
 * Handles a stream request on the Bukkit main thread. executeSync checks the thread, expiry and
 * the token/creator through validateBaseRequest, then either runs a registered template or, when
 * the template id is unknown, treats the raw text as a console command. executeTest builds its own
 * request for a player's creator profile and goes straight to the template path. Both paths share
 * buildVars for placeholders and report through ok/fail. Most outcomes are appended to the event
 * log by logAndReturn; the expiry failures and executeTest's early failures are returned without
 * logging.
 */
package com.welnovo.apocostreambridge.execution;

import com.welnovo.apocostreambridge.config.MessageService;
import com.welnovo.apocostreambridge.config.PluginConfig;
import com.welnovo.apocostreambridge.creators.CreatorProfile;
import com.welnovo.apocostreambridge.creators.CreatorRegistry;
import com.welnovo.apocostreambridge.entities.EntityLimitService;
import com.welnovo.apocostreambridge.entities.EntityTrackerService;
import com.welnovo.apocostreambridge.http.CommandParserService;
import com.welnovo.apocostreambridge.logging.EventLogEntry;
import com.welnovo.apocostreambridge.logging.EventLogService;
import com.welnovo.apocostreambridge.placeholders.PlaceholderService;
import com.welnovo.apocostreambridge.security.PermissionService;
import com.welnovo.apocostreambridge.templates.ResolvedTemplateSettings;
import com.welnovo.apocostreambridge.templates.TemplateDefinition;
import com.welnovo.apocostreambridge.templates.TemplateRegistry;
import com.welnovo.apocostreambridge.templates.TitleDefinition;
import com.welnovo.apocostreambridge.util.JsonUtil;
import com.welnovo.apocostreambridge.util.NicknameSanitizer;
import com.welnovo.apocostreambridge.util.TimeUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class TemplateExecutionService {

    /**
     * Reported as the template id in results and log entries for raw command executions, and
     * passed as the template placeholder value.
     */
    public static final String RAW_TEMPLATE_ID = "_raw_";

    private final PluginConfig pluginConfig;
    private final CreatorRegistry creatorRegistry;
    private final TemplateRegistry templateRegistry;
    private final PermissionService permissionService;
    private final PlaceholderService placeholderService;
    private final ConsoleCommandService commandService;
    private final TitleService titleService;
    private final ChatBroadcastService chatBroadcastService;
    private final EventLogService eventLogService;
    private final MessageService messageService;
    private final EntityTrackerService entityTrackerService;
    private final EntityLimitService entityLimitService;
    private final CommandParserService commandParserService;

    public TemplateExecutionService(PluginConfig pluginConfig, CreatorRegistry creatorRegistry, TemplateRegistry templateRegistry,
                                    PermissionService permissionService, PlaceholderService placeholderService,
                                    ConsoleCommandService commandService, TitleService titleService, ChatBroadcastService chatBroadcastService,
                                    EventLogService eventLogService, MessageService messageService, EntityTrackerService entityTrackerService,
                                    EntityLimitService entityLimitService) {
        this.pluginConfig = pluginConfig;
        this.creatorRegistry = creatorRegistry;
        this.templateRegistry = templateRegistry;
        this.permissionService = permissionService;
        this.placeholderService = placeholderService;
        this.commandService = commandService;
        this.titleService = titleService;
        this.chatBroadcastService = chatBroadcastService;
        this.eventLogService = eventLogService;
        this.messageService = messageService;
        this.entityTrackerService = entityTrackerService;
        this.entityLimitService = entityLimitService;
        // Constructed here rather than injected; only the raw command path uses it, to pull the
        // console command out of the request's raw text.
        this.commandParserService = new CommandParserService();
    }

    /**
     * Checks run in a fixed order: thread, expiry, base validation, then template lookup. Called
     * off the main thread, it returns a logged EXECUTION_ERROR instead of touching the server.
     */
    public CompletableFuture<ExecutionResult> executeSync(ExecutionRequest request) {
        if (!Bukkit.isPrimaryThread()) {
            return CompletableFuture.completedFuture(logAndReturn(request, fail(request, "EXECUTION_ERROR", request.templateId(), "", "executeSync debe correr en hilo principal")));
        }
        // An expired request is failed without being written to the event log.
        if (System.currentTimeMillis() > request.expiresAtMillis()) {
            return CompletableFuture.completedFuture(fail(request, "REQUEST_EXPIRED", request.templateId(), "", "Request expired before main-thread execution"));
        }

        ExecutionResult validationError = validateBaseRequest(request);
        if (validationError != null) {
            return CompletableFuture.completedFuture(logAndReturn(request, validationError));
        }

        // orElseThrow is only reached after validateBaseRequest has already found a creator for
        // this token, so it relies on the registry not changing between the two lookups on the
        // same thread.
        CreatorProfile creator = creatorRegistry.findByToken(request.token()).orElseThrow();
        Optional<TemplateDefinition> templateOpt = templateRegistry.findTemplate(request.templateId());

        // An id not found in the template registry falls through to the raw command path rather
        // than being rejected outright.
        if (templateOpt.isEmpty()) {
            return executeRawCommand(request, creator);
        }
        return executeTemplate(request, creator, templateOpt.get());
    }

    /**
     * Finds the creator by the player's name instead of a token, and skips the thread check, base
     * validation and raw command fallback. The two early failures here are not logged.
     */
    public CompletableFuture<ExecutionResult> executeTest(Player player, String templateId, String nickname) {
        CreatorProfile creator = creatorRegistry.findByName(player.getName()).orElse(null);
        if (creator == null) {
            return CompletableFuture.completedFuture(ExecutionResult.fail("CREATOR_NOT_REGISTERED", "test", templateId, player.getName(), messageService.get("creator-not-registered"), 0));
        }
        Optional<TemplateDefinition> templateOpt = templateRegistry.findTemplate(templateId);
        if (templateOpt.isEmpty()) {
            return CompletableFuture.completedFuture(ExecutionResult.fail("INVALID_TEMPLATE", "test", templateId, player.getName(), messageService.format("invalid-template", Map.of("template", templateId)), 0));
        }

        // A null or blank nickname becomes "Prueba".
        String safeNickname = nickname == null || nickname.isBlank() ? "Prueba" : nickname;
        // The synthetic request uses "test-" plus the current millis as its id, "local" as remote
        // address, the template id as both raw command and template id, and a 30 second expiry
        // window.
        ExecutionRequest request = new ExecutionRequest(
                "test-" + System.currentTimeMillis(), "local", creator.token(), templateId, templateId,
                safeNickname, creator, System.currentTimeMillis(), System.currentTimeMillis() + 30000L
        );
        return executeTemplate(request, creator, templateOpt.get());
    }

    private CompletableFuture<ExecutionResult> executeRawCommand(ExecutionRequest request, CreatorProfile creator) {
        // With allowOnlyTemplates on and raw exec off for this creator, the failure is reported as
        // INVALID_TEMPLATE. The RAW_EXEC_DISABLED check below therefore only fires when
        // allowOnlyTemplates is off.
        if (pluginConfig.allowOnlyTemplates() && !creator.preferences().rawExecEnabled()) {
            return CompletableFuture.completedFuture(logAndReturn(request, fail(request, "INVALID_TEMPLATE", request.templateId(),
                    creator.minecraftName(), messageService.format("invalid-template", Map.of("template", request.templateId())))));
        }

        Player player = Bukkit.getPlayerExact(creator.minecraftName());
        if (player == null) {
            return CompletableFuture.completedFuture(logAndReturn(request, fail(request, "CREATOR_OFFLINE", RAW_TEMPLATE_ID,
                    creator.minecraftName(), messageService.get("creator-offline"))));
        }
        // Raw execution needs the apocostream.exec.external permission on the online player,
        // separate from template and pack permissions.
        if (!player.hasPermission("apocostream.exec.external")) {
            return CompletableFuture.completedFuture(logAndReturn(request, fail(request, "MISSING_PERMISSION", RAW_TEMPLATE_ID,
                    creator.minecraftName(), messageService.get("missing-exec-external"))));
        }
        if (!creator.preferences().rawExecEnabled()) {
            return CompletableFuture.completedFuture(logAndReturn(request, fail(request, "RAW_EXEC_DISABLED", RAW_TEMPLATE_ID,
                    creator.minecraftName(), messageService.get("raw-exec-disabled"))));
        }

        // A raw text that yields a blank command fails as EMPTY_COMMAND even though
        // validateBaseRequest already rejected blank raw text.
        String consoleCommand = commandParserService.extractConsoleCommand(request.rawCommand());
        if (consoleCommand.isBlank()) {
            return CompletableFuture.completedFuture(logAndReturn(request, fail(request, "EMPTY_COMMAND", RAW_TEMPLATE_ID,
                    creator.minecraftName(), messageService.get("empty-command"))));
        }

        String nickname = resolveNickname(request);
        // The pack placeholder is the literal "raw" for raw executions.
        Map<String, String> vars = buildVars(creator, nickname, RAW_TEMPLATE_ID, "raw");
        String rendered = placeholderService.applyCommands(consoleCommand, vars);

        try {
            // join blocks the main thread until the command future finishes; a failed future
            // surfaces as CompletionException and becomes EXECUTION_ERROR.
            commandService.run(rendered).join();
        } catch (CompletionException ex) {
            return CompletableFuture.completedFuture(logAndReturn(request, fail(request, "EXECUTION_ERROR", RAW_TEMPLATE_ID,
                    creator.minecraftName(), messageService.get("execution-error"))));
        }

        // A raw execution always reports one command and zero entities, and echoes the rendered
        // command in the message.
        return CompletableFuture.completedFuture(logAndReturn(request, ok(request, RAW_TEMPLATE_ID, creator.minecraftName(), 1, 0,
                messageService.format("raw-exec-success", Map.of("command", rendered)))));
    }

    /**
     * Runs gates in order: global enable, creator override, online check, permission, entity
     * limit, expiry; then title, chat and commands, and finally optional entity detection. Only
     * the detection branch returns a future that completes later.
     */
    private CompletableFuture<ExecutionResult> executeTemplate(ExecutionRequest request,
                                                               CreatorProfile creator,
                                                               TemplateDefinition template) {
        // The template's own flag is checked first; the creator's override can then disable it
        // separately, with a different message key but the same reason code.
        if (!template.enabled()) {
            return CompletableFuture.completedFuture(logAndReturn(request, fail(request, "TEMPLATE_DISABLED", template.id(),
                    creator.minecraftName(), messageService.format("template-disabled", Map.of("template", template.id())))));
        }

        // Merges template defaults with this creator's override for the template id; the resulting
        // settings, not the template, drive title, chat, commands and cleanup below.
        ResolvedTemplateSettings settings = ResolvedTemplateSettings.from(template, creator.preferences().templateOverride(template.id()));
        if (!settings.enabled()) {
            return CompletableFuture.completedFuture(logAndReturn(request, fail(request, "TEMPLATE_DISABLED", template.id(),
                    creator.minecraftName(), messageService.format("template-disabled-by-creator", Map.of("template", template.id())))));
        }

        Player player = Bukkit.getPlayerExact(creator.minecraftName());
        if (player == null) {
            return CompletableFuture.completedFuture(logAndReturn(request, fail(request, "CREATOR_OFFLINE", template.id(),
                    creator.minecraftName(), messageService.get("creator-offline"))));
        }

        // The pack permission node is looked up from the registry and handed to the permission
        // check; permission results other than the two handled below let execution continue.
        String packPermission = templateRegistry.packPermissionFor(template.pack());
        PermissionService.PermissionResult permissionResult = permissionService.validate(creator, template, packPermission);
        if (permissionResult == PermissionService.PermissionResult.CREATOR_OFFLINE) {
            return CompletableFuture.completedFuture(logAndReturn(request, fail(request, "CREATOR_OFFLINE", template.id(),
                    creator.minecraftName(), messageService.get("creator-offline"))));
        }
        if (permissionResult == PermissionService.PermissionResult.MISSING_PERMISSION) {
            return CompletableFuture.completedFuture(logAndReturn(request, fail(request, "MISSING_PERMISSION", template.id(),
                    creator.minecraftName(), messageService.get("missing-permission"))));
        }

        String nickname = resolveNickname(request);
        Map<String, String> vars = buildVars(creator, nickname, template.id(), template.pack());

        // Only title and subtitle text get placeholders substituted; the enabled flag and timings
        // are copied from the settings unchanged.
        TitleDefinition resolvedTitle = new TitleDefinition(
                settings.title().enabled(),
                placeholderService.apply(settings.title().title(), vars),
                placeholderService.apply(settings.title().subtitle(), vars),
                settings.title().fadeIn(),
                settings.title().stay(),
                settings.title().fadeOut()
        );

        // A missing cleanup section counts as disabled, so neither the snapshot nor the limit
        // check runs.
        boolean cleanupEnabled = settings.cleanup() != null && settings.cleanup().enabled();
        // Entities near the player before the commands run, so new spawns can be told apart afterwards
        Set<UUID> before = cleanupEnabled ? entityTrackerService.snapshotNearby(player, 16) : Set.of();

        if (cleanupEnabled) {
            // The entity limit is enforced before anything visible happens, so a denial leaves no
            // title, chat or commands behind.
            EntityLimitService.LimitDecision decision = entityLimitService.enforce(player.getWorld(), creator.minecraftName(), template.id(), settings.cleanup());
            if (!decision.allowed()) {
                return CompletableFuture.completedFuture(logAndReturn(request, fail(request, "ENTITY_LIMIT_DENY", template.id(), creator.minecraftName(), "Límite de entidades alcanzado")));
            }
        }

        // Checked again just before the visible effects, since the permission and limit steps take
        // time; this failure is not logged.
        if (System.currentTimeMillis() > request.expiresAtMillis()) {
            return CompletableFuture.completedFuture(fail(request, "REQUEST_EXPIRED", template.id(), creator.minecraftName(), "Request expired before command execution"));
        }

        // Title and chat go out before any command runs, so they are still shown if a command
        // later fails.
        if (resolvedTitle.enabled()) {
            titleService.show(player, resolvedTitle);
        }
        if (settings.chat().enabled()) {
            chatBroadcastService.broadcast(settings.chat().message(), vars);
        }

        // Commands run one after another in list order because each join waits for the previous
        // command. If the second of three fails, the first has run, the third is never attempted,
        // and the result is EXECUTION_ERROR.
        int commandsExecuted = 0;
        try {
            for (String command : settings.commands()) {
                String rendered = placeholderService.applyCommands(command, vars);
                commandService.run(rendered).join();
                commandsExecuted++;
            }
        } catch (CompletionException ex) {
            return CompletableFuture.completedFuture(logAndReturn(request, fail(request, "EXECUTION_ERROR", template.id(), creator.minecraftName(), messageService.get("execution-error"))));
        }

        // Without cleanup the request completes at once with zero entities reported.
        if (!cleanupEnabled) {
            return CompletableFuture.completedFuture(logAndReturn(request, ok(request, template.id(), creator.minecraftName(), commandsExecuted, 0,
                    messageService.format("request-success", Map.of("creator", creator.minecraftName(), "template", template.id())))));
        }

        // Copied into an effectively final local so the lambda below can capture it.
        int executed = commandsExecuted;
        // This future completes after the tracker compares entities against the earlier snapshot.
        // handle turns any detection error into a success with zero entities, so a detection
        // failure never fails a request whose commands already ran.
        return entityTrackerService.detectAndMarkNewAfterTick(player, before, creator.minecraftName(), template.id(), settings.cleanup(), 16)
                .handle((entities, throwable) -> {
                    if (throwable != null) {
                        return logAndReturn(request, ok(request, template.id(), creator.minecraftName(), executed, 0,
                                messageService.format("request-success", Map.of("creator", creator.minecraftName(), "template", template.id()))));
                    }
                    return logAndReturn(request, ok(request, template.id(), creator.minecraftName(), executed, entities,
                            messageService.format("request-success", Map.of("creator", creator.minecraftName(), "template", template.id()))));
                });
    }

    /**
     * Lets callers outside this class write a result they built themselves to the event log.
     */
    public ExecutionResult logResult(ExecutionRequest request, ExecutionResult result) {
        return logAndReturn(request, result);
    }

    /**
     * Returns the first failure found, or null when the request may proceed. Example: with
     * requireKey on, a blank token yields MISSING_KEY even if the raw command is also blank.
     */
    private ExecutionResult validateBaseRequest(ExecutionRequest request) {
        // With requireKey off, a blank token is not rejected here and still goes to the token
        // lookup below.
        if (pluginConfig.requireKey() && (request.token() == null || request.token().isBlank())) {
            return fail(request, "MISSING_KEY", request.templateId(), "", messageService.get("missing-key"));
        }

        if (request.rawCommand() == null || request.rawCommand().isBlank()) {
            return fail(request, "EMPTY_COMMAND", request.templateId(), "", messageService.get("empty-command"));
        }

        // A blank template id reuses the EMPTY_COMMAND reason and logs an empty template id.
        if (request.templateId() == null || request.templateId().isBlank()) {
            return fail(request, "EMPTY_COMMAND", "", "", messageService.get("empty-command"));
        }

        Optional<CreatorProfile> creatorOpt = creatorRegistry.findByToken(request.token());
        if (creatorOpt.isEmpty()) {
            return fail(request, "INVALID_TOKEN", request.templateId(), "", messageService.get("invalid-token"));
        }

        CreatorProfile creator = creatorOpt.get();
        if (!creator.enabled()) {
            return fail(request, "CREATOR_DISABLED", request.templateId(), creator.minecraftName(), messageService.get("creator-disabled"));
        }

        // With bindTokenToCreator on, a valid token is only usable while its creator is online.
        if (pluginConfig.bindTokenToCreator()) {
            Player online = Bukkit.getPlayerExact(creator.minecraftName());
            if (online == null) {
                return fail(request, "CREATOR_OFFLINE", request.templateId(), creator.minecraftName(), messageService.get("creator-offline"));
            }
        }

        return null;
    }

    /**
     * Same fallback that logAndReturn applies when writing the nickname to the log.
     */
    private String resolveNickname(ExecutionRequest request) {
        if (request.nickname() == null || request.nickname().isBlank()) {
            return pluginConfig.defaultNickname();
        }
        return request.nickname();
    }

    /**
     * Provides the nickname in three forms: sanitized for display, sanitized for command
     * arguments, and the display form JSON-escaped. Each form is also exposed under a donor alias.
     * The LinkedHashMap keeps keys in insertion order.
     */
    private Map<String, String> buildVars(CreatorProfile creator, String nickname, String templateId, String pack) {
        String display = NicknameSanitizer.sanitize(nickname);
        String cmdSafe = NicknameSanitizer.sanitizeForCommand(nickname);
        Map<String, String> vars = new LinkedHashMap<>();
        vars.put("creator", creator.minecraftName());
        vars.put("nickname", display);
        vars.put("donor", display);
        vars.put("nickname_cmd", cmdSafe);
        vars.put("donor_cmd", cmdSafe);
        vars.put("nickname_json", JsonUtil.escape(display));
        vars.put("donor_json", JsonUtil.escape(display));
        vars.put("template", templateId);
        vars.put("pack", pack);
        return vars;
    }

    private ExecutionResult ok(ExecutionRequest request, String templateId, String creatorName, int commandsExecuted, int entitiesSpawned, String message) {
        return ExecutionResult.ok(request.requestId(), templateId, creatorName, commandsExecuted, entitiesSpawned, message, durationMs(request));
    }

    /**
     * ExecutionResult.fail takes the reason before the request id, unlike ok, which starts with
     * the request id.
     */
    private ExecutionResult fail(ExecutionRequest request, String reason, String templateId, String creatorName, String message) {
        return ExecutionResult.fail(reason, request.requestId(), templateId, creatorName, message, durationMs(request));
    }

    /**
     * Measured from the request's creation time; clamped at zero so a clock behind createdAt, e.g.
     * created at 1000 and now 990, gives 0 rather than -10.
     */
    private long durationMs(ExecutionRequest request) {
        return Math.max(0, System.currentTimeMillis() - request.createdAtMillis());
    }

    /**
     * Writes "-" for a missing remote address, creator or template id, and an empty string for a
     * missing raw command. It then returns the same result so callers can wrap it in one
     * expression.
     */
    private ExecutionResult logAndReturn(ExecutionRequest request, ExecutionResult result) {
        eventLogService.append(new EventLogEntry(
                TimeUtil.nowIso(),
                result.requestId(),
                request.remoteAddress() == null ? "-" : request.remoteAddress(),
                result.creatorName() == null || result.creatorName().isBlank() ? "-" : result.creatorName(),
                (request.nickname() == null || request.nickname().isBlank()) ? pluginConfig.defaultNickname() : request.nickname(),
                result.templateId() == null || result.templateId().isBlank() ? "-" : result.templateId(),
                request.rawCommand() == null ? "" : request.rawCommand(),
                result.success(),
                result.reason(),
                result.commandsExecuted(),
                result.durationMs()
        ));
        return result;
    }
}
