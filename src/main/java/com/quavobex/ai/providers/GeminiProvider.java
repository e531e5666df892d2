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
 * Google Gemini generateContent API provider implementation.
 */
public final class GeminiProvider implements AIProvider {

    private static final String GEMINI_ENDPOINT =
            "https://generativelanguage.googleapis.com/v1beta/models/%s:generateContent";
    private static final String PROVIDER_ID = "gemini";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final String apiKey;
    private final OkHttpClient httpClient;
    private final Gson gson;

    public GeminiProvider(String apiKey) {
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

        // The model is part of the endpoint path, and the key goes in a header, not the URL.
        Request httpRequest = new Request.Builder()
                .url(String.format(GEMINI_ENDPOINT, request.getModel()))
                .addHeader("x-goog-api-key", apiKey)
                .addHeader("Content-Type", "application/json")
                .post(RequestBody.create(gson.toJson(requestBody), JSON))
                .build();

        return OpenAIProvider.execute(httpClient, httpRequest, startTime, "Gemini", this::readAnswerText);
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
        // Accept only keys of the "AIza" form, 39 characters long
        return apiKey.startsWith("AIza") && apiKey.length() == 39;
    }

    /**
     * The system prompt goes in systemInstruction; the Spark data is the one user turn.
     */
    private JsonObject buildRequestBody(AIRequest request, String systemPrompt, String userContent) {
        JsonObject body = new JsonObject();
        body.add("systemInstruction", content(null, systemPrompt));

        JsonArray contents = new JsonArray();
        contents.add(content("user", userContent));
        body.add("contents", contents);

        JsonObject generationConfig = new JsonObject();
        generationConfig.addProperty("temperature", request.getTemperature());
        generationConfig.addProperty("maxOutputTokens", request.getMaxTokens());
        body.add("generationConfig", generationConfig);
        return body;
    }

    /**
     * A content object with one text part, and a role when one is given.
     */
    private static JsonObject content(String role, String text) {
        JsonObject part = new JsonObject();
        part.addProperty("text", text);
        JsonArray parts = new JsonArray();
        parts.add(part);

        JsonObject content = new JsonObject();
        if (role != null) {
            content.addProperty("role", role);
        }
        content.add("parts", parts);
        return content;
    }

    /**
     * Only the first candidate's first part is used.
     */
    private String readAnswerText(String responseBody) throws AIException {
        JsonObject json = gson.fromJson(responseBody, JsonObject.class);
        JsonArray candidates = json.getAsJsonArray("candidates");

        if (candidates == null || candidates.isEmpty()) {
            throw new AIException("Empty response from AI", AIException.ErrorType.INVALID_RESPONSE);
        }

        return candidates.get(0).getAsJsonObject()
                .getAsJsonObject("content")
                .getAsJsonArray("parts")
                .get(0).getAsJsonObject()
                .get("text")
                .getAsString();
    }
}
