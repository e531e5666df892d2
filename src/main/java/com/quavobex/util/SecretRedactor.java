package com.quavobex.util;

import java.util.regex.Pattern;

/**
 * Masks secrets in text before it is logged: API keys, bearer tokens and webhook tokens.
 */
public final class SecretRedactor {

    private static final String MASK = "[REDACTED]";

    /**
     * The first group of each pattern is kept and the rest of the match is masked, so a webhook
     * URL still shows its host and id.
     */
    private static final Pattern[] PATTERNS = {
        Pattern.compile("(?i)(Bearer\\s+)[A-Za-z0-9._~+/=-]+"),
        Pattern.compile("(?i)(discord(?:app)?\\.com/api/webhooks/\\d+/)[A-Za-z0-9_-]+"),
        Pattern.compile("(?i)(hooks\\.slack\\.com/services/)[A-Za-z0-9_/]+"),
        Pattern.compile("(?i)([?&](?:token|key)=)[^&\\s]+"),
        // OpenAI, OpenRouter (sk-or-) and Anthropic (sk-ant-) keys
        Pattern.compile("()\\bsk-[A-Za-z0-9_-]{8,}"),
        // Gemini keys
        Pattern.compile("()\\bAIza[0-9A-Za-z_-]{35}")
    };

    private SecretRedactor() {
        // Prevent instantiation
    }

    /**
     * Returns the text with every secret masked; null stays null.
     */
    public static String redact(String text) {
        if (text == null) {
            return null;
        }
        String result = text;
        for (Pattern pattern : PATTERNS) {
            result = pattern.matcher(result).replaceAll("$1" + MASK);
        }
        return result;
    }
}
