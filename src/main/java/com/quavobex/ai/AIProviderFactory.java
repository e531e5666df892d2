package com.quavobex.ai;

import com.quavobex.ai.providers.AnthropicProvider;
import com.quavobex.ai.providers.GeminiProvider;
import com.quavobex.ai.providers.OpenAIProvider;
import com.quavobex.ai.providers.OpenRouterProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Factory for creating AI provider instances.
 * Uses a static map lookup for easy extensibility and safety.
 */
public final class AIProviderFactory {

    /**
     * Each provider is built from a constructor that takes only the API key.
     */
    @FunctionalInterface
    private interface ProviderCreator {
        AIProvider create(String apiKey);
    }

    private static final Map<String, ProviderCreator> PROVIDERS;

    static {
        Map<String, ProviderCreator> providers = new HashMap<>();
        providers.put("openai", OpenAIProvider::new);
        providers.put("anthropic", AnthropicProvider::new);
        providers.put("gemini", GeminiProvider::new);
        providers.put("openrouter", OpenRouterProvider::new);
        // Read-only, so getSupportedProviders can return the key set without callers being able to
        // change the registry.
        PROVIDERS = Collections.unmodifiableMap(providers);
    }

    private AIProviderFactory() {
        // Prevent instantiation
    }

    /**
     * Create an AI provider instance.
     *
     * @param providerId The provider ID (openai, anthropic, gemini, openrouter)
     * @param apiKey The API key for the provider
     * @return The AI provider instance
     * @throws AIException if provider ID is invalid or not supported
     */
    public static AIProvider createProvider(String providerId, String apiKey) throws AIException {
        if (providerId == null || providerId.isBlank()) {
            throw new AIException("Provider ID is required", AIException.ErrorType.CONFIGURATION_ERROR);
        }

        // Lowercased and trimmed, so " OpenAI " resolves to openai. The error below echoes the raw
        // input.
        String normalizedId = providerId.toLowerCase(Locale.ROOT).trim();
        ProviderCreator creator = PROVIDERS.get(normalizedId);

        if (creator == null) {
            throw new AIException(
                "Unsupported AI provider: " + providerId + ". Supported: " + String.join(", ", getSupportedProviders()),
                AIException.ErrorType.CONFIGURATION_ERROR
            );
        }

        // The key is passed on unchecked and may be null or blank.
        return creator.create(apiKey);
    }

    /**
     * Get the supported provider IDs.
     *
     * @return Set of supported provider IDs
     */
    public static Set<String> getSupportedProviders() {
        // HashMap key order is unspecified, so providers may be listed in any order in error
        // messages.
        return PROVIDERS.keySet();
    }

    /**
     * Check if a provider ID is supported.
     *
     * @param providerId The provider ID to check
     * @return true if the provider is supported
     */
    public static boolean isSupported(String providerId) {
        if (providerId == null) {
            return false;
        }
        // Uses the same normalization as createProvider so both agree on what is supported.
        return PROVIDERS.containsKey(providerId.toLowerCase(Locale.ROOT).trim());
    }
}
