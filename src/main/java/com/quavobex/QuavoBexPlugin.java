package com.quavobex;

import com.quavobex.commands.SparkAnalyzeCommand;
import com.quavobex.config.PluginConfig;
import com.quavobex.i18n.MessageManager;
import com.quavobex.spark.SparkParser;
import com.quavobex.util.ReportGenerator;
import com.quavobex.util.SecretRedactor;
import com.quavobex.webhook.WebhookSender;

import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class for QuavoBex.
 * This plugin integrates with Spark profiler to analyze performance data
 * using AI-powered analysis.
 */
public final class QuavoBexPlugin extends JavaPlugin implements Listener {
    private PluginConfig pluginConfig;
    private MessageManager messageManager;
    private SparkParser sparkParser;
    private ReportGenerator reportGenerator;
    private WebhookSender webhookSender;
    private SparkAnalyzeCommand analyzeCommand;

    @Override
    public void onEnable() {
        // Initialize plugin configuration
        pluginConfig = new PluginConfig(this);
        messageManager = new MessageManager(this);
        sparkParser = new SparkParser();

        // Load configuration
        try {
            pluginConfig.load();
        } catch (PluginConfig.ConfigurationException e) {
            getLogger().severe("Configuration error: " + e.getMessage());
            getLogger().severe("Please fix your config.yml and reload the plugin.");
            // A configuration failure disables the plugin and returns before any component,
            // command or listener is set up.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Load messages
        messageManager.load(pluginConfig.getLanguage());

        // Initialize components
        reportGenerator = new ReportGenerator(getDataFolder(), pluginConfig, getLogger());
        webhookSender = new WebhookSender(pluginConfig, getLogger());

        // Initialize command
        analyzeCommand = new SparkAnalyzeCommand(this, messageManager, sparkParser, reportGenerator, webhookSender);

        // Register command and events
        Objects.requireNonNull(getCommand("sparkanalyze")).setExecutor(analyzeCommand);

        Objects.requireNonNull(getCommand("sparkanalyze")).setTabCompleter(analyzeCommand);

        getServer().getPluginManager().registerEvents(this, this);

        // Check for Spark dependency
        if (!isSparkAvailable()) {
            // A missing Spark plugin only logs a warning; the plugin stays enabled.
            getLogger().warning("Spark plugin not detected. Some features may be limited.");
        }

        getLogger().info(messageManager.get("plugin-enabled"));
    }

    @Override
    public void onDisable() {
        // Skips the message if onEnable stopped before creating messageManager.
        if (messageManager != null) {
            getLogger().info(messageManager.get("plugin-disabled"));
        }
    }

    /**
     * Handle chat messages for upload mode.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // Null until onEnable has created the command.
        if (analyzeCommand == null) {
            return;
        }

        if (analyzeCommand.isInUploadMode(event.getPlayer().getUniqueId())) {
            String message = event.getMessage();
            // In upload mode only messages that start with "{" after trimming are taken as data.
            // Any other chat passes through untouched.
            if (message.trim().startsWith("{")) {
                // Cancelling keeps the pasted JSON out of public chat.
                event.setCancelled(true);
                // Chat events can fire off the main server thread, so the upload is handed to the
                // scheduler and runs on the main thread. The message text is read before
                // scheduling, so the task does not depend on later changes to the event.
                getServer().getScheduler().runTask(this, () -> 
                    analyzeCommand.handleUploadData(event.getPlayer(), message));
            }
        }
    }

    /**
     * Reload the plugin configuration.
     *
     * @throws PluginConfig.ConfigurationException if configuration is invalid
     */
    public void reloadPluginConfig() throws PluginConfig.ConfigurationException {
        // The config must be reloaded first so that the message language and the new WebhookSender
        // read the new values.
        pluginConfig.reload();
        messageManager.load(pluginConfig.getLanguage());
        webhookSender = new WebhookSender(pluginConfig, getLogger());
    }

    /**
     * Get the plugin configuration.
     *
     * @return The plugin config
     */
    public PluginConfig getPluginConfig() {
        return pluginConfig;
    }

    /**
     * Get the message manager.
     *
     * @return The message manager
     */
    public MessageManager getMessageManager() {
        return messageManager;
    }

    /**
     * Check if Spark plugin is available.
     *
     * @return true if Spark is available
     */
    public boolean isSparkAvailable() {
        // Only checks that a plugin named "spark" is loaded, not that it is enabled.
        return getServer().getPluginManager().getPlugin("spark") != null;
    }

    /**
     * Log a debug message if debug mode is enabled.
     *
     * @param message The message to log
     */
    public void debug(String message) {
        // Silent until the config exists. The text is passed through SecretRedactor before
        // logging.
        if (pluginConfig != null && pluginConfig.isDebugEnabled()) {
            getLogger().info("[DEBUG] " + SecretRedactor.redact(message));
        }
    }

    /**
     * Log an error with redacted message.
     *
     * @param message The error message
     * @param throwable The throwable
     */
    public void logError(String message, Throwable throwable) {
        getLogger().log(Level.SEVERE, SecretRedactor.redact(message), throwable);
    }
}
