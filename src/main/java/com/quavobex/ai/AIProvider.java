package com.quavobex.ai;

/**
 * Interface for AI providers that can analyze performance data.
 * All AI providers must implement this interface to support
 * the QuavoBex analysis pipeline.
 */
public interface AIProvider {

    /**
     * Analyze the provided performance data.
     *
     * @param request The analysis request containing performance data
     * @return The AI analysis response
     * @throws AIException if the AI provider encounters an error
     */
    AIResponse analyze(AIRequest request) throws AIException;

    /**
     * Get the unique identifier for this provider.
     *
     * @return The provider ID (e.g., "openai", "anthropic", "gemini")
     */
    String getProviderId();

    /**
     * Validate that the provider is properly configured.
     *
     * @param value The configuration value to check
     * @return true if the provider has all required configuration
     */
    boolean validateConfiguration(String value);
}
