/*
 * Sends Spark profiler data to the OpenAI chat completions endpoint and turns the model's Markdown
 * answer into an AIResponse. analyze checks the key and builds a two-message JSON body from
 * SystemPrompt and the request. It then hands the HTTP request to the static execute, which times
 * the call and passes the response to handleResponse. handleResponse maps HTTP failures to
 * AIException types and pulls the answer text through an AnswerReader, here readAnswerText.
 * parseAIResponse splits that text into '##' sections, and parseIssues turns bullet lines into
 * DetectedIssue entries. One Gson and one OkHttpClient are built per provider and reused by every
 * analyze call.
 */
package com.quavobex.ai.providers;

import com.quavobex.ai.AIException;
import com.quavobex.ai.AIProvider;
import com.quavobex.ai.AIRequest;
import com.quavobex.ai.AIResponse;
import com.quavobex.ai.SystemPrompt;
import com.quavobex.libs.gson.Gson;
import com.quavobex.libs.gson.JsonArray;
import com.quavobex.libs.gson.JsonObject;
import com.quavobex.libs.okhttp3.MediaType;
import com.quavobex.libs.okhttp3.OkHttpClient;
import com.quavobex.libs.okhttp3.Request;
import com.quavobex.libs.okhttp3.RequestBody;
import com.quavobex.libs.okhttp3.Response;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * OpenAI API provider implementation
 */
public final class OpenAIProvider implements AIProvider {

    private static final String OPENAI_ENDPOINT = "https://api.openai.com/v1/chat/completions";
    private static final String PROVIDER_ID = "openai";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final String apiKey;
    private final OkHttpClient httpClient;
    private final Gson gson;

    /**
     * The key is stored as given, with no check; a bad key only surfaces when analyze runs.
     * Connect and write each get 30 seconds, while the read limit of 120 seconds bounds how long a
     * call waits for the answer once connected.
     */
    public OpenAIProvider(String apiKey) {
        this.apiKey = apiKey;
        this.gson = new Gson();

        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * A null, blank or literal-value key fails with API_KEY_MISSING before any request is built,
     * so nothing is sent without credentials. startTime is taken before the body is assembled, so
     * the reported processing time includes prompt building as well as the network call.
     */
    @Override
    public AIResponse analyze(AIRequest request) throws AIException {
        // Validate API key first
        if (apiKey == null || apiKey.isBlank() || "PUT_KEY_HERE".equals(apiKey)) {
            throw new AIException("API key is not configured", AIException.ErrorType.API_KEY_MISSING);
        }

        long startTime = System.currentTimeMillis();

        // Build the request
        String systemPrompt = SystemPrompt.getPrompt(request.getLanguageCode());
        // The user message carries the Spark data, while the system message carries the
        // language-specific prompt returned by SystemPrompt.
        String userContent = formatSparkDataForAI(request);
        JsonObject requestBody = buildRequestBody(request, systemPrompt, userContent);

        // The body is serialized with Gson and posted as UTF-8 JSON with a bearer token header.
        Request httpRequest = new Request.Builder()
                .url(OPENAI_ENDPOINT)
                .addHeader("Authorization", "Bearer " + apiKey)
                .addHeader("Content-Type", "application/json")
                .post(RequestBody.create(gson.toJson(requestBody), JSON))
                .build();

        // The method reference lets the static execute parse the answer with this instance's Gson.
        return execute(httpClient, httpRequest, startTime, "OpenAI", this::readAnswerText);
    }

    @Override
    public String getProviderId() {
        return PROVIDER_ID;
    }

    @Override
    public boolean validateConfiguration(String apiKey) {
        if (apiKey == null || apiKey.isBlank()) {
            return false;
        }
        // Accept only keys with the "sk-" prefix and more than 20 characters
        return apiKey.startsWith("sk-") && apiKey.length() > 20;
    }

    /**
     * Produces {"model", "temperature", "max_tokens", "messages": [system, user]}. The system
     * message is added first so it comes before the user's data in the conversation.
     */
    private JsonObject buildRequestBody(AIRequest request, String systemPrompt, String userContent) {
        JsonObject body = new JsonObject();
        body.addProperty("model", request.getModel());
        body.addProperty("temperature", request.getTemperature());
        body.addProperty("max_tokens", request.getMaxTokens());

        JsonArray messages = new JsonArray();

        // System message
        JsonObject systemMessage = new JsonObject();
        systemMessage.addProperty("role", "system");
        systemMessage.addProperty("content", systemPrompt);
        messages.add(systemMessage);

        // User message with Spark data
        JsonObject userMessage = new JsonObject();
        userMessage.addProperty("role", "user");
        userMessage.addProperty("content", userContent);
        messages.add(userMessage);

        body.add("messages", messages);
        return body;
    }

    /**
     * Static and package-visible, so other classes in this package can build the same user text.
     * The result is a fixed instruction line, a blank line, then the Spark data's formatted
     * string.
     */
    static String formatSparkDataForAI(AIRequest request) {
        StringBuilder sb = new StringBuilder();
        sb.append("Please analyze the following Spark profiler data:\n\n");
        sb.append(request.getSparkData().toFormattedString());
        return sb.toString();
    }

    /**
     * Reads the answer's text out of a provider's response body. An answer with no text throws
     * INVALID_RESPONSE.
     */
    @FunctionalInterface
    interface AnswerReader {
        String read(String responseBody) throws AIException;
    }

    /**
     * Sends the request and turns the answer, or the failure, into a response or an AIException.
     * The providers share it, each with its own service name and answer reader.
     */
    static AIResponse execute(OkHttpClient httpClient, Request httpRequest, long startTime,
                              String serviceName, AnswerReader answerReader) throws AIException {
        // Execute request
        try (Response response = httpClient.newCall(httpRequest).execute()) {
            // Measured as soon as execute returns, which in OkHttp happens once the response
            // headers arrive. Reading the body inside handleResponse is therefore not counted. The
            // try-with-resources closes the response on every path, including when handleResponse
            // throws.
            long processingTime = System.currentTimeMillis() - startTime;
            return handleResponse(response, processingTime, serviceName, answerReader);
        } catch (IOException e) {
            // Only an IOException whose message contains the lowercase word "timeout" is reported
            // as TIMEOUT. Every other one becomes NETWORK_ERROR with its message appended,
            // including one with a null message, which shows as "Network error: null".
            if (e.getMessage() != null && e.getMessage().contains("timeout")) {
                throw new AIException("Request timed out", e, AIException.ErrorType.TIMEOUT);
            }
            throw new AIException("Network error: " + e.getMessage(), e, AIException.ErrorType.NETWORK_ERROR);
        }
    }

    private static AIResponse handleResponse(Response response, long processingTime, String serviceName,
                                             AnswerReader answerReader) throws AIException {
        String responseBody;
        try {
            // The body is read before the status check so that a 4xx error can quote the
            // provider's text. A response with no body is treated as an empty string.
            responseBody = response.body() != null ? response.body().string() : "";
        } catch (IOException e) {
            throw new AIException("Failed to read response", e, AIException.ErrorType.NETWORK_ERROR);
        }

        if (!response.isSuccessful()) {
            // handleErrorResponse always throws; returning its result only satisfies the compiler.
            return handleErrorResponse(serviceName, response.code(), responseBody);
        }

        try {
            // Gson gives null for an empty body, and a missing field in the answer also throws
            // here. All of these end up as INVALID_RESPONSE below.
            return parseAIResponse(answerReader.read(responseBody), processingTime);
        } catch (Exception e) {
            // Rethrown as is, so the empty-answer error keeps its own message and type.
            if (e instanceof AIException) throw (AIException) e;
            throw new AIException("Failed to parse AI response", e, AIException.ErrorType.INVALID_RESPONSE);
        }
    }

    private String readAnswerText(String responseBody) throws AIException {
        // Expects the shape choices[0].message.content. An absent or empty choices array gets its
        // own INVALID_RESPONSE message here. Any other missing part fails as a runtime exception
        // that handleResponse wraps.
        JsonObject json = gson.fromJson(responseBody, JsonObject.class);
        JsonArray choices = json.getAsJsonArray("choices");

        if (choices == null || choices.isEmpty()) {
            throw new AIException("Empty response from AI", AIException.ErrorType.INVALID_RESPONSE);
        }

        return choices.get(0).getAsJsonObject()
                .getAsJsonObject("message")
                .get("content")
                .getAsString();
    }

    /**
     * Maps status codes to error types: 401 to API_KEY_INVALID and 429 to RATE_LIMITED. Codes of
     * 500 and above become PROVIDER_ERROR naming the service, and anything else, such as 400 or
     * 404, becomes PROVIDER_ERROR with the raw body appended. It never returns normally.
     */
    private static AIResponse handleErrorResponse(String serviceName, int statusCode, String responseBody) throws AIException {
        if (statusCode == 401) {
            throw new AIException("Invalid API key", AIException.ErrorType.API_KEY_INVALID);
        } else if (statusCode == 429) {
            throw new AIException("Rate limited - please wait before retrying", AIException.ErrorType.RATE_LIMITED);
        } else if (statusCode >= 500) {
            throw new AIException(serviceName + " service error (status " + statusCode + ")", AIException.ErrorType.PROVIDER_ERROR);
        } else {
            throw new AIException("API error (status " + statusCode + "): " + responseBody, AIException.ErrorType.PROVIDER_ERROR);
        }
    }

    /**
     * The regex splits on '##' plus any following whitespace. For example, "## Summary\nAll
     * good\n## Risks\nLag" yields "", "Summary\nAll good\n" and "Risks\nLag". The empty piece is
     * skipped, summary gets "All good" and risksIfIgnored gets "Lag". Headings match by
     * case-insensitive prefix, so "Risks if ignored" hits the "risk" branch. Text before the first
     * '##', or under an unknown heading, is dropped, but rawResponse keeps the full answer.
     */
    private static AIResponse parseAIResponse(String content, long processingTime) {
        AIResponse.Builder builder = AIResponse.builder()
                .rawResponse(content)
                .processingTimeMs(processingTime);

        // Parse sections from the response
        String[] sections = content.split("##\\s*");

        for (String section : sections) {
            String trimmed = section.trim();
            if (trimmed.isEmpty()) continue;

            if (trimmed.toLowerCase(Locale.ROOT).startsWith("summary")) {
                builder.summary(extractSectionContent(trimmed));
            } else if (trimmed.toLowerCase(Locale.ROOT).startsWith("detected issues")) {
                parseIssues(extractSectionContent(trimmed), builder);
            } else if (trimmed.toLowerCase(Locale.ROOT).startsWith("evidence")) {
                builder.evidence(extractSectionContent(trimmed));
            } else if (trimmed.toLowerCase(Locale.ROOT).startsWith("recommended fixes")) {
                builder.recommendedFixes(extractSectionContent(trimmed));
            } else if (trimmed.toLowerCase(Locale.ROOT).startsWith("risk")) {
                builder.risksIfIgnored(extractSectionContent(trimmed));
            } else if (trimmed.toLowerCase(Locale.ROOT).startsWith("assumptions")) {
                builder.assumptions(extractSectionContent(trimmed));
            }
        }

        return builder.build();
    }

    /**
     * Drops the heading line and returns the rest trimmed. A section that is only a heading, with
     * no newline, yields an empty string.
     */
    private static String extractSectionContent(String section) {
        int newlineIndex = section.indexOf('\n');
        if (newlineIndex == -1) return "";
        return section.substring(newlineIndex + 1).trim();
    }

    /**
     * Only lines starting with '-' or '*' become issues. For example, "- [HIGH] GC pressure: Too
     * many allocations: 40%" gives severity HIGH, title "GC pressure" and description "Too many
     * allocations: 40%". The split keeps everything after the first colon. Without a tag the
     * severity stays MEDIUM, and without a colon the description is empty.
     */
    private static void parseIssues(String issuesText, AIResponse.Builder builder) {
        String[] lines = issuesText.split("\n");

        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || !(trimmed.startsWith("-") || trimmed.startsWith("*"))) {
                continue;
            }

            trimmed = trimmed.substring(1).trim();

            // Parse severity
            AIResponse.Severity severity = AIResponse.Severity.MEDIUM;
            // Tags are tested in the order CRITICAL, HIGH, MEDIUM, LOW. The first one found sets
            // the severity and every copy of it is removed, while any other tag stays in the title
            // or description.
            if (trimmed.contains("[CRITICAL]")) {
                severity = AIResponse.Severity.CRITICAL;
                trimmed = trimmed.replace("[CRITICAL]", "").trim();
            } else if (trimmed.contains("[HIGH]")) {
                severity = AIResponse.Severity.HIGH;
                trimmed = trimmed.replace("[HIGH]", "").trim();
            } else if (trimmed.contains("[MEDIUM]")) {
                severity = AIResponse.Severity.MEDIUM;
                trimmed = trimmed.replace("[MEDIUM]", "").trim();
            } else if (trimmed.contains("[LOW]")) {
                severity = AIResponse.Severity.LOW;
                trimmed = trimmed.replace("[LOW]", "").trim();
            }

            // Split title and description
            String[] parts = trimmed.split(":", 2);
            String title = parts[0].trim();
            String description = parts.length > 1 ? parts[1].trim() : "";

            builder.addIssue(new AIResponse.DetectedIssue(severity, title, description));
        }
    }
}
