/*
 * Reads the plugin's config.yml into typed fields, checks them, and exposes them through getters.
 * load() must run before the getters return loaded values; reload() simply runs load() again.
 * Invalid values are handled in two ways. A bad language or webhook format is logged and replaced
 * with a default. A bad provider, temperature or token limit stops loading with a checked
 * ConfigurationException.
 */
package com.quavobex.config;

import java.io.File;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin configuration management.
 * Handles loading, saving, and reloading of plugin settings.
 */
public final class PluginConfig {
    
    private final JavaPlugin plugin;
    private final Logger logger;
    
    // General
    private String language;
    
    // AI settings
    private String aiProvider;
    private String apiKey;
    private String model;
    private double temperature;
    private int maxTokens;
    
    // Webhook settings
    private boolean webhookEnabled;
    private String webhookUrl;
    private String webhookFormat;
    private boolean webhookIncludeFullReport;
    private int webhookMaxRetries;
    private int webhookFailureThreshold;
    
    // Report settings
    private boolean saveReportsToFile;
    private boolean includeTimestamp;
    
    // Debug settings
    private boolean debugEnabled;
    
    // Supported providers
    private static final Set<String> SUPPORTED_PROVIDERS = Set.of(
        "openai", "anthropic", "gemini", "openrouter"
    );
    
    /**
     * Formats are compared after lowercasing with Locale.ROOT in load.
     */
    private static final Set<String> SUPPORTED_WEBHOOK_FORMATS = Set.of(
        "discord", "slack", "generic"
    );
    
    public PluginConfig(JavaPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
    }
    
    /**
     * Load configuration from file.
     * Creates default config if not present.
     */
    public void load() throws ConfigurationException {
        // saveDefaultConfig writes the bundled config.yml only when none exists. reloadConfig then
        // re-reads the file, so edits since the last load are picked up.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        
        FileConfiguration config = plugin.getConfig();
        
        // Load general settings
        this.language = config.getString("language", "en-US");
        // Example: "en" fails the check and becomes en-US after a warning, and loading continues.
        if (!isValidLanguageCode(this.language)) {
            logger.warning("Invalid language code '" + this.language + "', falling back to en-US");
            this.language = "en-US";
        }
        
        // Load AI settings
        this.aiProvider = config.getString("ai.provider", "openai").toLowerCase(Locale.ROOT);
        // The provider is lowercased before the check, so "OpenAI" is accepted. An unknown
        // provider aborts loading.
        if (!SUPPORTED_PROVIDERS.contains(this.aiProvider)) {
            throw new ConfigurationException("Unsupported AI provider: " + this.aiProvider + 
                    ". Supported: " + String.join(", ", SUPPORTED_PROVIDERS));
        }
        
        // The fallback equals the placeholder that isApiKeyConfigured rejects. load itself accepts
        // any key.
        this.apiKey = config.getString("ai.api-key", "PUT_KEY_HERE");
        this.model = config.getString("ai.model", "gpt-4.1-mini");
        this.temperature = config.getDouble("ai.temperature", 0.2);
        
        // Both bounds are inclusive, so 2.0 loads and 2.1 throws.
        if (temperature < 0.0 || temperature > 2.0) {
            throw new ConfigurationException("Temperature must be between 0.0 and 2.0, got: " + temperature);
        }
        
        this.maxTokens = config.getInt("ai.max-tokens", 2000);
        // A value of 0 or below throws, e.g. max-tokens: 0.
        if (maxTokens <= 0) {
            throw new ConfigurationException("max-tokens must be greater than 0, got: " + maxTokens);
        }
        
        // Load webhook settings
        this.webhookEnabled = config.getBoolean("webhook.enabled", false);
        this.webhookUrl = config.getString("webhook.url", "");
        this.webhookFormat = config.getString("webhook.format", "discord").toLowerCase(Locale.ROOT);
        // An unknown format is replaced with discord after a warning, so loading continues.
        if (!SUPPORTED_WEBHOOK_FORMATS.contains(webhookFormat)) {
            logger.warning("Invalid webhook format '" + webhookFormat + "', falling back to discord");
            this.webhookFormat = "discord";
        }
        this.webhookIncludeFullReport = config.getBoolean("webhook.include-full-report", false);
        // The retry count and failure threshold are read without range checks.
        this.webhookMaxRetries = config.getInt("webhook.max-retries", 3);
        this.webhookFailureThreshold = config.getInt("webhook.failure-threshold", 5);
        
        // Load report settings
        this.saveReportsToFile = config.getBoolean("reports.save-to-file", true);
        this.includeTimestamp = config.getBoolean("reports.include-timestamp", true);
        
        // Load debug settings
        this.debugEnabled = config.getBoolean("debug.enabled", false);
        
        // Only the provider, model and language are logged; the API key is not.
        if (debugEnabled) {
            logger.info("Configuration loaded successfully");
            logger.info("AI Provider: " + aiProvider);
            logger.info("Model: " + model);
            logger.info("Language: " + language);
        }
    }
    
    /**
     * Reload configuration from file.
     */
    public void reload() throws ConfigurationException {
        // If a check in load throws, the fields assigned before it keep their new values and the
        // later fields keep their previous ones.
        load();
    }
    
    private boolean isValidLanguageCode(String code) {
        // A code is accepted if lang/messages_<code>.yml exists in the data folder. Otherwise it
        // must match the xx-XX pattern, so "de-DE" passes while "en_us" fails.
        if (code == null || code.isBlank()) return false;
        // Check if we have a message file for this language
        File langFile = new File(plugin.getDataFolder(), "lang/messages_" + code + ".yml");
        if (langFile.exists()) return true;
        // Also accept if it's a valid format (xx-XX)
        return code.matches("^[a-z]{2}-[A-Z]{2}$");
    }
    
    // Getters
    
    public String getLanguage() {
        return language;
    }
    
    public String getAiProvider() {
        return aiProvider;
    }
    
    public String getApiKey() {
        return apiKey;
    }
    
    public String getModel() {
        return model;
    }
    
    public double getTemperature() {
        return temperature;
    }
    
    public int getMaxTokens() {
        return maxTokens;
    }
    
    public boolean isWebhookEnabled() {
        return webhookEnabled;
    }
    
    public String getWebhookUrl() {
        return webhookUrl;
    }
    
    public String getWebhookFormat() {
        return webhookFormat;
    }
    
    public boolean isWebhookIncludeFullReport() {
        return webhookIncludeFullReport;
    }
    
    public int getWebhookMaxRetries() {
        return webhookMaxRetries;
    }
    
    public int getWebhookFailureThreshold() {
        return webhookFailureThreshold;
    }
    
    public boolean isSaveReportsToFile() {
        return saveReportsToFile;
    }
    
    public boolean isIncludeTimestamp() {
        return includeTimestamp;
    }
    
    public boolean isDebugEnabled() {
        return debugEnabled;
    }
    
    /**
     * Check if API key is configured (not placeholder).
     */
    public boolean isApiKeyConfigured() {
        // Returns false for null, blank, or the placeholder that load uses when ai.api-key is
        // absent.
        return apiKey != null && 
               !apiKey.isBlank() && 
               !"PUT_KEY_HERE".equals(apiKey);
    }
    
    /**
     * Configuration exception.
     */
    public static class ConfigurationException extends Exception {
        /**
         * This is a checked exception, so callers of load and reload must handle it or declare it.
         */
        public ConfigurationException(String message) {
            super(message);
        }
    }
}
