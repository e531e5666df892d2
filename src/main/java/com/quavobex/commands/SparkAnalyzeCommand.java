/*
 * Handles the /sparkanalyze command: it checks permissions and a per-player cooldown, then turns a
 * spark profile URL, an uploaded JSON payload or the last stored profile into an AI analysis.
 * Fetching, parsing and the AI request run on Bukkit async tasks. Every message from those tasks
 * goes through sendMessageSync so it is delivered on the main server thread. Upload mode is a
 * 60-second session keyed by player UUID: handleUpload opens it, and an outside caller later hands
 * the payload to handleUploadData. The most recently parsed profile is kept in a volatile field
 * that worker threads write and /sparkanalyze last reads.
 */
package com.quavobex.commands;

import com.quavobex.QuavoBexPlugin;
import com.quavobex.ai.AIException;
import com.quavobex.ai.AIProvider;
import com.quavobex.ai.AIProviderFactory;
import com.quavobex.ai.AIRequest;
import com.quavobex.ai.AIResponse;
import com.quavobex.i18n.MessageManager;
import com.quavobex.spark.SparkData;
import com.quavobex.spark.SparkParser;
import com.quavobex.util.ReportGenerator;
import com.quavobex.webhook.WebhookSender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * /sparkanalyze command handler.
 */
public final class SparkAnalyzeCommand implements CommandExecutor, TabCompleter {
    
    private final QuavoBexPlugin plugin;
    private final MessageManager messages;
    private final SparkParser sparkParser;
    private final ReportGenerator reportGenerator;
    private final WebhookSender webhookSender;
    
    // Cooldown tracking
    private final Map<UUID, Long> cooldowns;
    
    // Upload mode tracking
    private final Map<UUID, UploadSession> uploadSessions;
    
    // Last profile cache
    private volatile SparkData lastProfile;
    
    /**
     * Only tab completion uses this list; onCommand treats any other first argument as a profile
     * URL.
     */
    private static final List<String> SUBCOMMANDS = List.of("upload", "last", "reload");
    /**
     * Minimum gap in milliseconds between two accepted uses by the same player.
     */
    private static final long COOLDOWN_MS = 5000; // 5 seconds
    
    public SparkAnalyzeCommand(QuavoBexPlugin plugin, MessageManager messages,
                               SparkParser sparkParser, ReportGenerator reportGenerator,
                               WebhookSender webhookSender) {
        this.plugin = plugin;
        this.messages = messages;
        this.sparkParser = sparkParser;
        this.reportGenerator = reportGenerator;
        this.webhookSender = webhookSender;
        // Both maps are concurrent because entries are read and removed from scheduled tasks and
        // from handleUploadData, not only from onCommand.
        this.cooldowns = new ConcurrentHashMap<>();
        this.uploadSessions = new ConcurrentHashMap<>();
    }
    
    /**
     * Every path returns true, so Bukkit never prints the plugin.yml usage text. The base
     * permission gates all subcommands, and reload checks a second one.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command,
                            String label, String[] args) {
        
        if (!sender.hasPermission("quavobex.analyze")) {
            sender.sendMessage(messages.getPrefixed("command-no-permission"));
            return true;
        }
        
        if (args.length == 0) {
            sender.sendMessage(messages.getPrefixed("command-usage"));
            return true;
        }
        
        // Only the dispatch uses the lowercased copy. A URL is passed on exactly as typed in
        // args[0], and any arguments after the first are ignored.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "reload" -> handleReload(sender);
            case "upload" -> handleUpload(sender);
            case "last" -> handleLast(sender);
            default -> handleUrl(sender, args[0]);
        }
        
        return true;
    }
    
    /**
     * Handle /sparkanalyze reload.
     */
    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("quavobex.reload")) {
            sender.sendMessage(messages.getPrefixed("command-no-permission"));
            return;
        }
        
        // The config is reloaded before the messages. If it throws, the messages are not reloaded
        // and the exception text is sent back.
        try {
            plugin.reloadPluginConfig();
            messages.reload();
            sender.sendMessage(messages.getPrefixed("config-reloaded"));
        } catch (Exception e) {
            sender.sendMessage(messages.getPrefixed("config-reload-failed", "error", e.getMessage()));
        }
    }
    
    /**
     * Handle /sparkanalyze upload.
     */
    private void handleUpload(CommandSender sender) {
        // Only players can upload, because the session is keyed by the player's UUID.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(messages.getPrefixed("command-player-only"));
            return;
        }
        
        // A call rejected by the cooldown returns without any message, and no session is opened.
        if (!checkCooldown(player)) {
            return;
        }
        
        sender.sendMessage(messages.getPrefixed("upload-instructions"));
        
        // The session expires 60000 ms of wall-clock time from now. The timeout task uses 1200
        // ticks, which is 60 s at 20 ticks/s, so under lag it runs later. isInUploadMode and
        // handleUploadData already refuse the session once expired() is true.
        UploadSession session = new UploadSession(player.getUniqueId(),
                System.currentTimeMillis() + 60000);
        uploadSessions.put(player.getUniqueId(), session);
        
        // Start timeout task
        new BukkitRunnable() {
            @Override
            public void run() {
                // Removing this session here ends upload mode. handleUploadData removes it first on
                // success, and a newer upload replaces it, so then this removes nothing and no
                // timeout message is sent.
                if (uploadSessions.remove(player.getUniqueId(), session) && !session.completed) {
                    player.sendMessage(messages.getPrefixed("upload-timeout"));
                }
            }
        }.runTaskLater(plugin, 1200L); // 60 seconds
    }
    
    /**
     * Handle /sparkanalyze last.
     */
    private void handleLast(CommandSender sender) {
        // The task reads lastProfile again when it runs. A newer profile stored by a URL or an
        // upload in between is therefore the one analyzed.
        if (!checkCooldown(sender)) {
            return;
        }
        
        if (lastProfile == null) {
            sender.sendMessage(messages.getPrefixed("spark-no-last-profile"));
            return;
        }
        
        sender.sendMessage(messages.getPrefixed("spark-fetching-last"));
        
        new BukkitRunnable() {
            @Override
            public void run() {
                runAnalysisAsync(sender, lastProfile);
            }
        }.runTaskAsynchronously(plugin);
    }
    
    /**
     * Handle a spark profile URL.
     */
    private void handleUrl(CommandSender sender, String url) {
        if (!checkCooldown(sender)) {
            return;
        }
        
        // The cooldown is already consumed at this point, so an invalid URL still blocks the
        // player for 5 s.
        if (!sparkParser.isValidSparkUrl(url)) {
            sender.sendMessage(messages.getPrefixed("spark-url-invalid"));
            return;
        }
        
        sender.sendMessage(messages.getPrefixed("analysis-fetching"));
        
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    // This runs on a worker thread. lastProfile changes only after a successful
                    // parse, so a failed fetch leaves the previous profile available to
                    // /sparkanalyze last.
                    SparkData data = sparkParser.parseFromUrl(url);
                    lastProfile = data;
                    runAnalysisAsync(sender, data);
                } catch (SparkParser.SparkParseException e) {
                    sendMessageSync(sender, messages.getPrefixed("analysis-failed", "error", e.getMessage()));
                }
            }
        }.runTaskAsynchronously(plugin);
    }
    
    /**
     * Handle uploaded data for upload mode.
     */
    public boolean handleUploadData(Player player, String jsonData) {
        // Returns false when the player has no live session, so the caller can treat the input as
        // something else. Returns true when the payload was taken.
        UploadSession session = uploadSessions.get(player.getUniqueId());
        if (session == null || session.expired()) {
            return false;
        }
        
        // The session is marked complete and removed before parsing. A second payload in the same
        // window then returns false, and the timeout task sends nothing.
        session.completed = true;
        uploadSessions.remove(player.getUniqueId());
        
        player.sendMessage(messages.getPrefixed("upload-received"));
        
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    // A parse failure only sends upload-invalid, with no error detail. The session
                    // is already gone, so the player must run upload again.
                    SparkData data = sparkParser.parseFromJson(jsonData);
                    lastProfile = data;
                    runAnalysisAsync(player, data);
                } catch (SparkParser.SparkParseException e) {
                    sendMessageSync(player, messages.getPrefixed("upload-invalid"));
                }
            }
        }.runTaskAsynchronously(plugin);
        
        return true;
    }
    
    /**
     * Check if player is in upload mode.
     */
    public boolean isInUploadMode(UUID playerId) {
        UploadSession session = uploadSessions.get(playerId);
        return session != null && !session.expired();
    }
    
    /**
     * Run AI analysis asynchronously and deliver results.
     */
    private void runAnalysisAsync(CommandSender sender, SparkData data) {
        // Callers run this on an async task. The provider and request are built from the current
        // config on every call, so a reload takes effect on the next analysis.
        sendMessageSync(sender, messages.getPrefixed("analysis-sending-to-ai"));
        
        // This is only a warning, and the analysis continues with the data it has.
        if (data.hasUnavailableMetrics()) {
            sendMessageSync(sender, messages.getPrefixed("spark-data-unavailable"));
        }
        
        try {
            AIProvider provider = AIProviderFactory.createProvider(
                plugin.getPluginConfig().getAiProvider(),
                plugin.getPluginConfig().getApiKey()
            );
            
            AIRequest request = AIRequest.builder()
                .sparkData(data)
                .languageCode(plugin.getPluginConfig().getLanguage())
                .model(plugin.getPluginConfig().getModel())
                .temperature(plugin.getPluginConfig().getTemperature())
                .maxTokens(plugin.getPluginConfig().getMaxTokens())
                .build();
            
            // analyze returns the response directly, so this worker thread waits for it before
            // showing, saving or sending anything.
            AIResponse response = provider.analyze(request);
            
            // Display results on main thread
            new BukkitRunnable() {
                @Override
                public void run() {
                    displayResults(sender, response);
                }
            }.runTask(plugin);
            
            // Save report to file
            if (plugin.getPluginConfig().isSaveReportsToFile()) {
                // The report is written on the worker thread after the display has been scheduled.
                // A null path produces no message.
                String reportPath = reportGenerator.saveReport(response);
                if (reportPath != null) {
                    sendMessageSync(sender, messages.getPrefixed("report-saved", "path", reportPath));
                }
            }
            
            // Send webhook
            if (plugin.getPluginConfig().isWebhookEnabled()) {
                // The callback runs on whichever thread completes the future, which
                // sendMessageSync accounts for. A failed send produces no message here.
                webhookSender.sendAsync(response).thenAccept(result -> {
                    if (result.success()) {
                        sendMessageSync(sender, messages.getPrefixed("webhook-sent"));
                    }
                });
            }
            
        } catch (AIException e) {
            // Only AIException is turned into a message here; parse errors are handled by the
            // callers. API_KEY_MISSING and API_KEY_INVALID share one message key.
            String messageKey = switch (e.getErrorType()) {
                case API_KEY_MISSING -> "ai-api-key-missing";
                case API_KEY_INVALID -> "ai-api-key-missing";
                case RATE_LIMITED -> "ai-rate-limited";
                case TIMEOUT -> "error-timeout";
                case NETWORK_ERROR -> "error-network";
                default -> "ai-request-failed";
            };
            sendMessageSync(sender, messages.getPrefixed(messageKey, "error", e.getMessage()));
        }
    }
    
    /**
     * Send a message to a command sender, ensuring execution on the main server thread.
     */
    private void sendMessageSync(CommandSender sender, String message) {
        // On the main thread the message is sent at once. Otherwise a task is scheduled for the
        // next tick.
        if (plugin.getServer().isPrimaryThread()) {
            sender.sendMessage(message);
        } else {
            new BukkitRunnable() {
                @Override
                public void run() {
                    sender.sendMessage(message);
                }
            }.runTask(plugin);
        }
    }
    
    /**
     * Display AI analysis results.
     */
    private void displayResults(CommandSender sender, AIResponse response) {
        // The header and summary are always printed, while each later section appears only when
        // non-empty. Section lines use get without a prefix, and only the closing line is
        // prefixed.
        sender.sendMessage(messages.get("result-header"));
        sender.sendMessage(messages.get("result-summary"));
        sendMultiLine(sender, response.getSummary());
        
        if (!response.getIssues().isEmpty()) {
            sender.sendMessage(messages.get("result-issues"));
            for (AIResponse.DetectedIssue issue : response.getIssues()) {
                // The severity enum name is lowercased with Locale.ROOT to form the key, e.g. HIGH
                // becomes "severity-high".
                String severityKey = "severity-" + issue.getSeverity().name().toLowerCase(Locale.ROOT);
                String severity = messages.get(severityKey);
                sender.sendMessage(severity + " " + issue.getTitle());
                if (!issue.getDescription().isEmpty()) {
                    sender.sendMessage("  " + issue.getDescription());
                }
            }
        }
        
        if (!response.getEvidence().isEmpty()) {
            sender.sendMessage(messages.get("result-evidence"));
            sendMultiLine(sender, response.getEvidence());
        }
        
        if (!response.getRecommendedFixes().isEmpty()) {
            sender.sendMessage(messages.get("result-fixes"));
            sendMultiLine(sender, response.getRecommendedFixes());
        }
        
        if (!response.getRisksIfIgnored().isEmpty()) {
            sender.sendMessage(messages.get("result-risks"));
            sendMultiLine(sender, response.getRisksIfIgnored());
        }
        
        if (!response.getAssumptions().isEmpty()) {
            sender.sendMessage(messages.get("result-assumptions"));
            sendMultiLine(sender, response.getAssumptions());
        }
        
        sender.sendMessage(messages.get("result-footer"));
        sender.sendMessage(messages.getPrefixed("analysis-complete"));
    }
    
    private void sendMultiLine(CommandSender sender, String text) {
        // Null or blank text prints nothing. Otherwise each "\n"-separated line is indented two
        // spaces, e.g. "a\nb" sends "  a" and "  b".
        if (text == null || text.isBlank()) return;
        for (String line : text.split("\n")) {
            sender.sendMessage("  " + line);
        }
    }
    
    /**
     * Check cooldown for player.
     */
    private boolean checkCooldown(CommandSender sender) {
        // Only players are throttled. The console and other senders always pass and leave no
        // entry.
        if (sender instanceof Player player) {
            Long lastUse = cooldowns.get(player.getUniqueId());
            long now = System.currentTimeMillis();
            
            // Example: an accepted use at t=0 stores 0. At t=3000 the gap is 3000 < 5000, so the
            // use is rejected and 0 stays stored. At t=5000 the gap is not below 5000, so the use
            // passes and 5000 is stored.
            if (lastUse != null && (now - lastUse) < COOLDOWN_MS) {
                // Don't send message, just silently fail
                return false;
            }
            
            cooldowns.put(player.getUniqueId(), now);
        }
        return true;
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String alias, String[] args) {
        // Completes only the first argument, e.g. "re" gives [reload] and "" gives all three. URLs
        // are never suggested.
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            List<String> completions = new ArrayList<>();
            for (String sub : SUBCOMMANDS) {
                if (sub.startsWith(partial)) {
                    completions.add(sub);
                }
            }
            return completions;
        }
        return Collections.emptyList();
    }
    
    /**
     * Upload session tracking.
     */
    private static class UploadSession {
        final UUID playerId;
        final long expiresAt;
        /**
         * handleUploadData sets this, and the timeout task reads it.
         */
        boolean completed;
        
        UploadSession(UUID playerId, long expiresAt) {
            this.playerId = playerId;
            this.expiresAt = expiresAt;
            this.completed = false;
        }
        
        boolean expired() {
            // Strictly after expiresAt, so the exact expiry millisecond still counts as live.
            return System.currentTimeMillis() > expiresAt;
        }
    }
}
