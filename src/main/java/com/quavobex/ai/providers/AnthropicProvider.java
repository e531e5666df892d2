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

import java.util.concurrent.TimeUnit;

/**
 * Anthropic Messages API provider implementation.
 */
public final class AnthropicProvider implements AIProvider {

    private static final String ANTHROPIC_ENDPOINT = "https://api.anthropic.com/v1/messages";
    private static final String ANTHROPIC_VERSION = "2023-06-01";
    private static final String PROVIDER_ID = "anthropic";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final String apiKey;
    private final OkHttpClient httpClient;
    private final Gson gson;

    public AnthropicProvider(String apiKey) {
        this.apiKey = apiKey;
        this.gson = new Gson();

        // The same time-outs as OpenAIProvider.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public AIResponse analyze(AIRequest request) throws AIException {
        // A null, blank or placeholder key stops here before any network call.
        if (apiKey == null || apiKey.isBlank() || "PUT_KEY_HERE".equals(apiKey)) {
            throw new AIException("API key is not configured", AIException.ErrorType.API_KEY_MISSING);
        }

        long startTime = System.currentTimeMillis();

        String systemPrompt = SystemPrompt.getPrompt(request.getLanguageCode());
        String userContent = OpenAIProvider.formatSparkDataForAI(request);
        JsonObject requestBody = buildRequestBody(request, systemPrompt, userContent);

        Request httpRequest = new Request.Builder()
                .url(ANTHROPIC_ENDPOINT)
                .addHeader("x-api-key", apiKey)
                .addHeader("anthropic-version", ANTHROPIC_VERSION)
                .addHeader("Content-Type", "application/json")
                .post(RequestBody.create(gson.toJson(requestBody), JSON))
                .build();

        return OpenAIProvider.execute(httpClient, httpRequest, startTime, "Anthropic", this::readAnswerText);
    }

    @Override
    public String getProviderId() {
        return PROVIDER_ID;
    }

    /**
     * Checks only the argument's format, not the stored key, and makes no network call.
     */
    @Override
    public boolean validateConfiguration(String apiKey) {
        if (apiKey == null || apiKey.isBlank()) {
            return false;
        }
        // Accept only keys with the "sk-ant-" prefix and more than 20 characters
        return apiKey.startsWith("sk-ant-") && apiKey.length() > 20;
    }

    /**
     * The system prompt goes in its own field; the Spark data is the one user message.
     */
    private JsonObject buildRequestBody(AIRequest request, String systemPrompt, String userContent) {
        JsonObject body = new JsonObject();
        body.addProperty("model", request.getModel());
        body.addProperty("max_tokens", request.getMaxTokens());
        body.addProperty("temperature", request.getTemperature());
        body.addProperty("system", systemPrompt);

        JsonObject userMessage = new JsonObject();
        userMessage.addProperty("role", "user");
        userMessage.addProperty("content", userContent);
        JsonArray messages = new JsonArray();
        messages.add(userMessage);

        body.add("messages", messages);
        return body;
    }

    /**
     * Only the first content block is used.
     */
    private String readAnswerText(String responseBody) throws AIException {
        JsonObject json = gson.fromJson(responseBody, JsonObject.class);
        JsonArray content = json.getAsJsonArray("content");

        if (content == null || content.isEmpty()) {
            throw new AIException("Empty response from AI", AIException.ErrorType.INVALID_RESPONSE);
        }

        return content.get(0).getAsJsonObject().get("text").getAsString();
    }
}
