package com.quavobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavobex.ai.AIException;
import com.quavobex.ai.AIProvider;
import com.quavobex.ai.AIProviderFactory;
import com.quavobex.ai.AIRequest;
import com.quavobex.spark.SparkData;
import com.quavobex.spark.SparkParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

class ComponentsTest {

    static {
        // The proxy and trust store settings are in place before any HTTP client is built.
        Harness.OUTSIDE.getClass();
    }

    @Test
    void pastedProfileIsPrintedWithPlatformAndTickSections() throws Exception {
        SparkData data = new SparkParser().parseFromJson(Files.readString(Path.of("../stubs/profiles/a1B2c3D4e5.json")));
        String text = data.toFormattedString();
        assertTrue(text.contains("Duration: 60000ms"));
        assertTrue(text.contains("--- Platform Information ---\nPlatform: Paper 1.20.4-496\nType: SERVER\n"
                + "Minecraft Version: 1.20.4\nPlayers: 38 / 100\nWorlds: 3\nLoaded Chunks: 5120\n"), text);
        assertTrue(text.contains("--- Tick Data ---\nmain:\nTPS: 14.20 (1m), 15.10 (5m), 16.80 (15m)\n"), text);
        assertTrue(text.contains("Heap Memory: 3584MB / 4096MB"));
        assertTrue(text.contains("net.minecraft.server.level.ServerLevel.tickEntities (31200.00ms, 52.0%)"));
        assertFalse(data.hasUnavailableMetrics());
    }

    @Test
    void parserRulesAndErrors() throws Exception {
        SparkParser parser = new SparkParser();
        assertTrue(parser.isValidSparkUrl("https://spark.lucko.me/abc123?hl=5"));
        assertFalse(parser.isValidSparkUrl("https://spark.lucko.me/abc-123"));
        assertFalse(parser.isValidSparkUrl("https://example.com/abc123"));
        assertFalse(parser.isValidSparkUrl(null));
        assertEquals("Invalid Spark URL format: https://example.com/x",
                assertThrows(SparkParser.SparkParseException.class, () -> parser.parseFromUrl("https://example.com/x")).getMessage());
        assertEquals("Empty JSON data",
                assertThrows(SparkParser.SparkParseException.class, () -> parser.parseFromJson("  ")).getMessage());
        assertTrue(assertThrows(SparkParser.SparkParseException.class, () -> parser.parseFromJson("{\"threads\": 5"))
                .getMessage().startsWith("Failed to parse Spark JSON"));
        assertEquals(List.of("metadata", "platform", "system", "thread_profiling_data"),
                parser.parseFromJson("{}").getUnavailableMetrics());
        assertEquals(List.of("platform", "thread_profiling_data"),
                parser.parseFromJson("{\"metadata\":{\"platformStatistics\":{}}}").getUnavailableMetrics());
    }

    @Test
    void factoryCreatesEachProviderAndEachRefusesAPlaceholderKey() throws Exception {
        assertEquals(4, AIProviderFactory.getSupportedProviders().size());
        AIRequest request = AIRequest.builder().sparkData(new SparkParser().parseFromJson("{}")).model("m").build();
        for (String id : AIProviderFactory.getSupportedProviders()) {
            AIProvider provider = AIProviderFactory.createProvider(" " + id.toUpperCase() + " ", "PUT_KEY_HERE");
            assertEquals(id, provider.getProviderId());
            assertTrue(AIProviderFactory.isSupported(id));
            assertEquals(AIException.ErrorType.API_KEY_MISSING,
                    assertThrows(AIException.class, () -> provider.analyze(request)).getErrorType(), id);
        }
        assertFalse(AIProviderFactory.isSupported("chatbot"));
        assertEquals(AIException.ErrorType.CONFIGURATION_ERROR,
                assertThrows(AIException.class, () -> AIProviderFactory.createProvider("chatbot", "k")).getErrorType());
    }

    @Test
    void eachProviderValidatesItsKeyFormat() throws Exception {
        Map<String, String[]> keys = Map.of(
                "openai", new String[] {"sk-0123456789abcdefghij", "sk-short"},
                "anthropic", new String[] {"sk-ant-api03-0123456789abc", "sk-0123456789abcdefghijkl"},
                "gemini", new String[] {"AIza" + "x".repeat(35), "AIza" + "x".repeat(30)},
                "openrouter", new String[] {"or-12345678", "or-1234567"});
        for (Map.Entry<String, String[]> entry : keys.entrySet()) {
            AIProvider provider = AIProviderFactory.createProvider(entry.getKey(), null);
            assertTrue(provider.validateConfiguration(entry.getValue()[0]), entry.getKey());
            assertFalse(provider.validateConfiguration(entry.getValue()[1]), entry.getKey());
            assertFalse(provider.validateConfiguration(" "), entry.getKey());
        }
    }

    @Test
    void debugAndErrorLogsMaskSecrets() throws Exception {
        String secrets = "key sk-or-v1-abcdef0123456789 gemini AIza" + "B".repeat(35)
                + " header Bearer eyJhbGciOi.x-y_z hook https://discord.com/api/webhooks/123/tok-EN_9"
                + " slack https://hooks.slack.com/services/T1/B2/xyz ok";
        try (Harness h = new Harness()) {
            h.plugin.debug("hidden " + secrets);
            assertFalse(h.logged("hidden"));
        }
        try (Harness h = new Harness("debug:\n  enabled: false", "debug:\n  enabled: true")) {
            h.plugin.debug(secrets);
            h.plugin.logError(secrets, new IllegalStateException());
            String expected = "key [REDACTED] gemini [REDACTED] header Bearer [REDACTED] hook "
                    + "https://discord.com/api/webhooks/123/[REDACTED] slack https://hooks.slack.com/services/[REDACTED] ok";
            assertTrue(h.log.stream().anyMatch(r -> r.getMessage().equals("[DEBUG] " + expected)));
            assertTrue(h.log.stream().anyMatch(r -> r.getLevel() == Level.SEVERE && r.getMessage().equals(expected)));
        }
    }
}
