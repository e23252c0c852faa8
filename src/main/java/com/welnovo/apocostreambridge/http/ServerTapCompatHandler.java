/*
 * Takes a POST that carries a stream command, turns it into an ExecutionRequest and answers with
 * JSON. It reads the command from body or query parameters, parses the template and nickname,
 * resolves the donor nickname, then submits the request to SyncExecutionBridge. The handler blocks
 * on the returned future for up to the configured timeout. Timeouts and execution errors become
 * failed results passed through TemplateExecutionService.logResult, so they still get a reply with
 * the normal fields.
 */
package com.welnovo.apocostreambridge.http;

import com.welnovo.apocostreambridge.config.PluginConfig;
import com.welnovo.apocostreambridge.execution.ExecutionRequest;
import com.welnovo.apocostreambridge.execution.ExecutionResult;
import com.welnovo.apocostreambridge.execution.SyncExecutionBridge;
import com.welnovo.apocostreambridge.execution.TemplateExecutionService;
import com.welnovo.apocostreambridge.util.FormUrlEncodedParser;
import com.welnovo.apocostreambridge.util.RequestIdUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bukkit.plugin.java.JavaPlugin;

public class ServerTapCompatHandler implements HttpHandler {
    private final TemplateExecutionService executionService;
    private final SyncExecutionBridge syncExecutionBridge;
    private final CommandParserService commandParserService;
    private final JavaPlugin plugin;
    private final PluginConfig pluginConfig;

    public ServerTapCompatHandler(
            JavaPlugin plugin,
            PluginConfig pluginConfig,
            TemplateExecutionService executionService,
            SyncExecutionBridge syncExecutionBridge) {
        this.plugin = plugin;
        this.pluginConfig = pluginConfig;
        this.executionService = executionService;
        this.syncExecutionBridge = syncExecutionBridge;
        // The parser keeps no state, so each handler builds its own.
        this.commandParserService = new CommandParserService();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Any method other than POST gets a 405 before the body is read. That reply has a fresh
        // request id and no nickname field.
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            HttpResponseUtil.json(exchange, 405, Map.of(
                    "success", false,
                    "reason", "METHOD_NOT_ALLOWED",
                    "requestId", RequestIdUtil.generate(),
                    "template", "",
                    "creator", "",
                    "message", "Método no permitido",
                    "durationMs", 0));
            return;
        }

        // createdAt is the base for both expiresAt and the durationMs of timeout and error
        // results.
        long createdAt = System.currentTimeMillis();
        String requestId = RequestIdUtil.sanitizeOrGenerate(exchange.getRequestHeaders().getFirst("X-Request-Id"));
        // This handler does not check the key; it only copies it into the request.
        String key = exchange.getRequestHeaders().getFirst("key");
        // The body is read once as UTF-8. The nickname resolver gets it both as parsed form fields
        // and as raw text for its JSON scan.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> bodyParams = FormUrlEncodedParser.parse(body);
        Map<String, String> queryParams = FormUrlEncodedParser.parse(exchange.getRequestURI().getRawQuery());
        String rawCommand = resolveRawCommand(bodyParams, queryParams);

        CommandParseResult parseResult = commandParserService.parse(rawCommand);
        String nickname = DonorNicknameResolver.resolve(
                body,
                bodyParams,
                queryParams,
                exchange.getRequestHeaders(),
                parseResult.nicknameFromCommand(),
                pluginConfig.nicknameFields());
        if (nickname.isBlank() && pluginConfig.logNicknameDebug()) {
            // Key values are masked before the 400-character cut, so a value that crosses the cut
            // is still masked.
            plugin.getLogger().warning("[ApocoStreamBridge] nickname vacío. body=" + truncate(
                    escapeLineBreaks(sanitizeForLog(body)), 400) + " | command='" + escapeLineBreaks(rawCommand) + "'");
        }
        // A 5-second timeout gives expiresAt = createdAt + 5000. The 1000L literal keeps the
        // multiplication in long arithmetic.
        long expiresAt = createdAt + pluginConfig.executionTimeoutSeconds() * 1000L;

        ExecutionRequest request = new ExecutionRequest(
                requestId,
                exchange.getRemoteAddress() == null ? "-" : exchange.getRemoteAddress().toString(),
                key,
                parseResult.rawCommand(),
                parseResult.templateId(),
                nickname,
                null,
                createdAt,
                expiresAt);

        plugin.getLogger().info("[ApocoStreamBridge] requestId=" + request.requestId()
                + " raw='" + escapeLineBreaks(request.rawCommand()) + "' template='" + escapeLineBreaks(request.templateId())
                + "' nickname='" + (nickname.isBlank() ? "(vacío)" : escapeLineBreaks(nickname)) + "'");

        ExecutionResult result;
        try {
            // The wait uses the same timeout as expiresAt. A REQUEST_EXPIRED result from the
            // bridge is logged through logResult, as timeout and error results are.
            result = syncExecutionBridge.submit(request).get(pluginConfig.executionTimeoutSeconds(), TimeUnit.SECONDS);
            if ("REQUEST_EXPIRED".equals(result.reason())) {
                result = executionService.logResult(request, result);
            }
        } catch (TimeoutException e) {
            // The bridge is told the id has expired before a TIMEOUT failure is built with an
            // empty creator and the elapsed time.
            syncExecutionBridge.markExpired(request.requestId());
            plugin.getLogger().warning("[ApocoStreamBridge] requestId=" + request.requestId()
                    + " timeout ejecutando template='" + request.templateId() + "'");
            result = executionService.logResult(request, ExecutionResult.fail(
                    "TIMEOUT",
                    request.requestId(),
                    request.templateId(),
                    "",
                    "Execution timed out",
                    elapsed(createdAt)));
        } catch (ExecutionException | InterruptedException e) {
            if (e instanceof InterruptedException) {
                // Restoring the interrupt flag keeps the interruption visible to the server thread
                // after the reply is sent.
                Thread.currentThread().interrupt();
            }
            plugin.getLogger().severe("[ApocoStreamBridge] requestId=" + request.requestId()
                    + " error HTTP: " + e.getMessage());
            result = executionService.logResult(request, ExecutionResult.fail(
                    "EXECUTION_ERROR",
                    request.requestId(),
                    request.templateId(),
                    "",
                    "Execution error",
                    elapsed(createdAt)));
        }

        // Every failed result, including TIMEOUT and EXECUTION_ERROR, gets status 400. Map.of
        // rejects null values, so each string passes through safe. The reply shows the configured
        // default nickname when none was resolved, but the request itself carried the blank one.
        HttpResponseUtil.json(exchange, result.success() ? 200 : 400, Map.of(
                "success", result.success(),
                "reason", safe(result.reason()),
                "requestId", safe(result.requestId()),
                "template", safe(result.templateId()),
                "creator", safe(result.creatorName()),
                "nickname", safe(nickname.isBlank() ? pluginConfig.defaultNickname() : nickname),
                "message", safe(result.message()),
                "durationMs", result.durationMs()));
    }

    private long elapsed(long createdAt) {
        // Clamped at zero, so a clock that steps back never gives a negative duration.
        return Math.max(0, System.currentTimeMillis() - createdAt);
    }

    private String safe(String text) {
        return text == null ? "" : text;
    }

    private static String resolveRawCommand(Map<String, String> bodyParams, Map<String, String> queryParams) {
        // For each key the body comes before the query, so a query "command" wins over a body
        // "template".
        for (String key : new String[] { "command", "cmd", "template", "action", "event" }) {
            String fromBody = bodyParams.get(key);
            if (fromBody != null && !fromBody.isBlank()) {
                return fromBody.trim();
            }

            String fromQuery = queryParams.get(key);
            if (fromQuery != null && !fromQuery.isBlank()) {
                return fromQuery.trim();
            }
        }
        return "";
    }

    private static String truncate(String text, int max) {
        if (text == null || text.length() <= max) {
            return text == null ? "" : text;
        }
        // The "..." suffix can make the result up to max + 3 characters long.
        return text.substring(0, max) + "...";
    }

    // Keeps each log record on a single line.
    private static String escapeLineBreaks(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("\r", "\\r").replace("\n", "\\n");
    }

    // Masks key/token values of form-encoded bodies before they are logged.
    private static String sanitizeForLog(String body) {
        if (body == null) {
            return "";
        }
        // "name=Bob&key=abc" becomes "name=Bob&key=***". The match ignores case, covers api_key,
        // api-key and apikey, and ends each value at "&" or whitespace.
        return body.replaceAll("(?i)(key|token|api[_-]?key)=[^&\\s]+", "$1=***");
    }
}
