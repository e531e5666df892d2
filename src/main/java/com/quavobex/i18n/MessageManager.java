package com.quavobex.i18n;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Handles loading and retrieving messages from language files.
 */
public final class MessageManager {

    private final JavaPlugin plugin;
    private final Logger logger;
    private final Map<String, String> messages;
    private String currentLanguage;

    /**
     * Creates a new MessageManager.
     *
     * @param plugin The plugin instance
     */
    public MessageManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.messages = new HashMap<>();
        this.currentLanguage = "en-US";
    }

    /**
     * Loads messages from a language file.
     * Falls back to en-US if the specified language is not found.
     *
     * @param language The language code to load (e.g., "en-US")
     */
    public void load(String language) {
        // Old messages are dropped first, so keys missing from the new file are not carried over
        // from the previous language.
        messages.clear();
        // This is set before the attempt and overwritten only if the fallback runs, so it names
        // the file actually read.
        this.currentLanguage = language;

        // Try to load the requested language
        if (!loadLanguageFile(language)) {
            logger.warning("Language file for '" + language + "' not found, falling back to en-US");
            currentLanguage = "en-US";
            // The result is ignored. If en-US is also missing, the map stays empty and every get
            // returns its own key.
            loadLanguageFile("en-US");
        }
    }

    /**
     * Loads a language file from the plugin's data folder or, if absent there, from the plugin's resources.
     *
     * @param language The language code
     * @return true if the file was loaded successfully
     */
    private boolean loadLanguageFile(String language) {
        String fileName = "lang/messages_" + language + ".yml";

        // First try to load from plugin data folder (allows customization)
        File langFile = new File(plugin.getDataFolder(), fileName);
        YamlConfiguration langConfig;

        // A copy in the data folder always wins over the bundled resource. After the first save,
        // keys added to the bundled file are not seen until that copy is removed.
        if (langFile.exists()) {
            langConfig = YamlConfiguration.loadConfiguration(langFile);
        } else {
            // Load from embedded resources and save to data folder
            InputStream resource = plugin.getResource(fileName);
            if (resource == null) {
                return false;
            }

            langConfig = YamlConfiguration.loadConfiguration(
                new InputStreamReader(resource, StandardCharsets.UTF_8));

            // Save to data folder for customization
            try {
                // A failed save is only logged. Messages still load from the resource, and the
                // next load tries the resource again.
                langConfig.save(langFile);
            } catch (Exception e) {
                logger.warning("Failed to save language file: " + e.getMessage());
            }
        }

        // Load all messages recursively
        for (String key : langConfig.getKeys(true)) {
            // getKeys(true) also returns section paths. Only leaves are kept, under dotted paths
            // such as "errors.notFound".
            if (!langConfig.isConfigurationSection(key)) {
                messages.put(key, langConfig.getString(key, ""));
            }
        }

        return true;
    }

    /**
     * Gets a message by key.
     *
     * @param key The message key
     * @return The localized message, or the key if not found
     */
    public String get(String key) {
        // A missing key returns the key itself, so gaps show up as raw keys rather than empty
        // text.
        String message = messages.getOrDefault(key, key);
        return translateColors(message);
    }

    /**
     * Gets a message by key with placeholder replacement.
     *
     * @param key The message key
     * @param replacements Placeholder values as key-value pairs
     * @return The localized message with placeholders replaced
     */
    public String get(String key, Object... replacements) {
        String message = get(key);

        // Arguments are read as name/value pairs. A trailing unpaired argument is ignored, and an
        // empty array leaves the message unchanged. For example, ("count", 3) turns "{count}" into
        // "3".
        for (int i = 0; i < replacements.length - 1; i += 2) {
            String placeholder = "{" + replacements[i] + "}";
            String value = String.valueOf(replacements[i + 1]);
            // Substitution runs after colour translation, so '&' codes inside values stay literal.
            // A null value is inserted as "null".
            message = message.replace(placeholder, value);
        }

        return message;
    }

    /**
     * Gets the prefix message.
     *
     * @return The plugin prefix with colors translated
     */
    public String getPrefix() {
        return get("prefix");
    }

    /**
     * Gets a message with the plugin prefix prepended.
     *
     * @param key The message key
     * @return The prefixed message
     */
    public String getPrefixed(String key) {
        return getPrefix() + get(key);
    }

    /**
     * Gets a message with the plugin prefix prepended and placeholders replaced.
     *
     * @param key The message key
     * @param replacements Placeholder values
     * @return The prefixed message with placeholders replaced
     */
    public String getPrefixed(String key, Object... replacements) {
        return getPrefix() + get(key, replacements);
    }

    /**
     * Translates color codes in a message.
     * Converts '&' color codes to the Bukkit color format.
     *
     * @param text The text containing color codes
     * @return The text with translated color codes
     */
    private String translateColors(String text) {
        // Reached when get is called with a null key, because getOrDefault then yields null.
        if (text == null) {
            return "";
        }
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Gets the current language code.
     *
     * @return The current language code (e.g., "en-US")
     */
    public String getCurrentLanguage() {
        return currentLanguage;
    }

    /**
     * Reloads the language file with the current language.
     */
    public void reload() {
        load(currentLanguage);
    }
}
