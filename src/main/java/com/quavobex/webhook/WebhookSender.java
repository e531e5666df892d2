package com.quavobex.webhook;

import com.quavobex.ai.AIResponse;
import com.quavobex.config.PluginConfig;
import com.quavobex.libs.gson.Gson;
import com.quavobex.libs.gson.JsonArray;
import com.quavobex.libs.gson.JsonObject;
import com.quavobex.libs.okhttp3.MediaType;
import com.quavobex.libs.okhttp3.OkHttpClient;
import com.quavobex.libs.okhttp3.Request;
import com.quavobex.libs.okhttp3.RequestBody;
import com.quavobex.libs.okhttp3.Response;
import com.quavobex.util.ReportGenerator;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Posts analysis results to the configured webhook.
 */
public final class WebhookSender {

    /**
     * The outcome of one send.
     */
    public record Result(boolean success) {
    }

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final int DISCORD_DESCRIPTION_LIMIT = 4096;

    private final PluginConfig config;
    private final Logger logger;
    private final OkHttpClient httpClient;
    private final Gson gson;
    private final AtomicInteger failuresInARow;

    public WebhookSender(PluginConfig config, Logger logger) {
        this.config = config;
        this.logger = logger;
        this.httpClient = new OkHttpClient();
        this.gson = new Gson();
        this.failuresInARow = new AtomicInteger();
    }

    /**
     * Posts the result off the calling thread. The webhook settings are read here, at send time,
     * so a reloaded config applies to the next send.
     */
    public CompletableFuture<Result> sendAsync(AIResponse response) {
        return CompletableFuture.supplyAsync(() -> send(response));
    }

    /**
     * Tries once plus up to max-retries more times. A send that fails every try counts as one
     * failure; after failure-threshold of them in a row nothing more is posted, and a success
     * resets the count.
     */
    private Result send(AIResponse response) {
        if (failuresInARow.get() >= config.getWebhookFailureThreshold()) {
            return new Result(false);
        }
        String body = gson.toJson(buildPayload(response));
        int attempts = 1 + Math.max(0, config.getWebhookMaxRetries());
        String error = null;
        for (int attempt = 1; attempt <= attempts; attempt++) {
            try {
                Request request = new Request.Builder()
                        .url(config.getWebhookUrl())
                        .post(RequestBody.create(body, JSON))
                        .build();
                try (Response reply = httpClient.newCall(request).execute()) {
                    if (reply.isSuccessful()) {
                        failuresInARow.set(0);
                        return new Result(true);
                    }
                    error = "HTTP " + reply.code();
                }
            } catch (IOException | IllegalArgumentException e) {
                error = e.getMessage();
            }
        }
        int failures = failuresInARow.incrementAndGet();
        logger.warning("Webhook failed after " + attempts + " attempt(s): " + error
                + (failures >= config.getWebhookFailureThreshold()
                        ? ". " + failures + " failures in a row: no more webhooks will be sent" : ""));
        return new Result(false);
    }

    private JsonObject buildPayload(AIResponse response) {
        boolean full = config.isWebhookIncludeFullReport();
        JsonObject payload = new JsonObject();
        switch (config.getWebhookFormat()) {
            case "slack" -> payload.addProperty("text",
                    "*Spark analysis*\n" + ReportGenerator.formatReport(response, full));
            case "generic" -> {
                payload.addProperty("summary", response.getSummary());
                JsonArray issues = new JsonArray();
                for (AIResponse.DetectedIssue issue : response.getIssues()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("severity", issue.getSeverity().name());
                    item.addProperty("title", issue.getTitle());
                    item.addProperty("description", issue.getDescription());
                    issues.add(item);
                }
                payload.add("issues", issues);
                if (full) {
                    payload.addProperty("evidence", response.getEvidence());
                    payload.addProperty("recommendedFixes", response.getRecommendedFixes());
                    payload.addProperty("risksIfIgnored", response.getRisksIfIgnored());
                    payload.addProperty("assumptions", response.getAssumptions());
                }
            }
            default -> {
                // Discord caps an embed's description, so a longer text is cut to fit.
                String text = ReportGenerator.formatReport(response, full);
                JsonObject embed = new JsonObject();
                embed.addProperty("title", "Spark analysis");
                embed.addProperty("description", text.length() > DISCORD_DESCRIPTION_LIMIT
                        ? text.substring(0, DISCORD_DESCRIPTION_LIMIT - 3) + "..." : text);
                JsonArray embeds = new JsonArray();
                embeds.add(embed);
                payload.add("embeds", embeds);
            }
        }
        return payload;
    }
}
