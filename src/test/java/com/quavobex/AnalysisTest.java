package com.quavobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavobex.libs.gson.JsonObject;
import com.quavobex.libs.gson.JsonParser;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import standin.StandInServer;

class AnalysisTest {
    private static final String LINK = "sparkanalyze https://spark.lucko.me/a1B2c3D4e5";
    private static final String URL = "url: \"\"";
    private static final String WEBHOOK_ON = "webhook:\n  enabled: false";

    private static String webhook(String path) {
        return "url: \"" + Harness.OUTSIDE.webhookUrl(path) + "\"";
    }

    private static List<String> bodiesSince(int count) {
        List<String> bodies = Harness.OUTSIDE.webhookBodies;
        return bodies.subList(count, bodies.size());
    }

    @Test
    void linkIsShownSavedAndPostedWithEachProvider() throws Exception {
        for (String provider : List.of("openai", "anthropic", "gemini", "openrouter")) {
            int posted = Harness.OUTSIDE.webhookBodies.size();
            try (Harness h = new Harness("provider: openai", "provider: " + provider, "api-key: PUT_KEY_HERE", Harness.KEY,
                    WEBHOOK_ON, "webhook:\n  enabled: true", URL, webhook("/hook"))) {
                StandInServer.Sender console = h.server.console;
                h.run(console, LINK, "webhook-sent");
                String shown = String.join("\n", console.received);
                assertTrue(shown.contains("Summary\n  Profile a1B2c3D4e5: TPS 14.2, heap 3584MB of 4096MB, 3 issue(s) found."), provider);
                assertTrue(shown.contains("[HIGH] Low TPS\n  14.2 of a target 20"), provider);
                assertTrue(shown.contains("[MEDIUM] High heap usage\n  88% in use"), provider);
                for (String heading : List.of("result-evidence", "result-fixes", "result-risks", "result-assumptions")) {
                    assertTrue(shown.contains(h.text(heading)), provider + " " + heading);
                }
                String saved = console.received.stream().filter(m -> m.contains(h.text("report-saved"))).findFirst().orElseThrow();
                File report = new File(saved.substring(saved.indexOf(h.text("report-saved")) + h.text("report-saved").length()));
                assertTrue(report.getName().matches("report-\\d{4}-\\d\\d-\\d\\d_[\\d-]+\\.txt"), report.getName());
                assertTrue(Files.readString(report.toPath()).contains("## Risk if Ignored\n- Players feel lag"), provider);
                assertEquals(1, bodiesSince(posted).size(), provider);
                assertTrue(bodiesSince(posted).get(0).contains("[HIGH] Low TPS: 14.2 of a target 20"), provider);
            }
        }
    }

    @Test
    void turkishDefaultLocaleKeepsProviderAndIssues() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try {
            for (String provider : List.of("OpenAI", "openrouter")) {
                try (Harness h = new Harness("provider: openai", "provider: " + provider, "api-key: PUT_KEY_HERE", Harness.KEY)) {
                    h.run(h.server.console, LINK, "analysis-complete");
                    String shown = String.join("\n", h.server.console.received);
                    assertTrue(shown.contains("[HIGH] Low TPS\n  14.2 of a target 20\n[MEDIUM] High heap usage"), shown);
                }
            }
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void badLinkAndUnknownProfile() throws Exception {
        try (Harness h = new Harness("api-key: PUT_KEY_HERE", Harness.KEY)) {
            h.run(h.server.console, "sparkanalyze https://example.com/a1B2", "spark-url-invalid");
            h.run(h.server.console, "sparkanalyze https://spark.lucko.me/nosuchid", "analysis-failed");
            assertTrue(h.server.console.received.get(2).endsWith("Failed to fetch Spark data: HTTP 404"));
            h.run(h.server.console, "sparkanalyze last", "spark-no-last-profile");
        }
    }

    @Test
    void uploadedProfileIsAnalysedAndLastAnalysesItAgain() throws Exception {
        try (Harness h = new Harness("api-key: PUT_KEY_HERE", Harness.KEY, "include-timestamp: true", "include-timestamp: false")) {
            h.server.runConsoleLine("op Alex");
            StandInServer.OnlinePlayer alex = h.server.player("Alex");
            h.run(alex, "sparkanalyze upload", "upload-instructions");
            assertTrue(h.server.chat(alex, "{\"metadata\": {\"platformStatistics\": ").get().isCancelled());
            h.await(alex, "upload-invalid");

            h.server.runConsoleLine("op Steve");
            StandInServer.OnlinePlayer steve = h.server.player("Steve");
            h.run(steve, "sparkanalyze upload", "upload-instructions");
            h.server.chat(steve, " {\"metadata\": {\"platformStatistics\": {\"tps\": {\"last1m\": 9.5}}}}").get();
            h.await(steve, "report-saved");
            String shown = String.join("\n", steve.received);
            assertTrue(shown.contains("\n[CRITICAL] Low TPS\n"), shown);
            assertTrue(shown.contains(h.text("spark-data-unavailable")));
            assertTrue(shown.contains("\n  Not in the profile, so not judged: platform, thread_profiling_data\n"));
            assertTrue(shown.contains(new File("reports", "report.txt").getPath()));

            h.run(h.server.console, "sparkanalyze last", "analysis-complete");
            assertTrue(h.server.console.received.get(0).endsWith(h.text("spark-fetching-last")));
            assertTrue(h.server.console.received.contains("[CRITICAL] Low TPS"));
        }
    }

    @Test
    void providerErrorsReachTheSenderAsTheirOwnMessages() throws Exception {
        String[][] cases = {
            {"status-401", "ai-api-key-missing", "Invalid API key"},
            {"status-429", "ai-rate-limited", ""},
            {"status-503", "ai-request-failed", "Anthropic service error (status 503)"},
        };
        try (Harness h = new Harness("api-key: PUT_KEY_HERE", Harness.KEY, "provider: openai", "provider: anthropic")) {
            for (String[] c : cases) {
                h.writeConfig("api-key: PUT_KEY_HERE", Harness.KEY, "provider: openai", "provider: anthropic", "gpt-4.1-mini", c[0]);
                h.server.dispatch(h.server.console, "sparkanalyze reload");
                h.server.console.received.clear();
                h.run(h.server.console, LINK, c[1]);
                assertTrue(h.server.console.received.get(2).contains(c[2]), c[0]);
            }
            String proxyPort = System.getProperty("https.proxyPort");
            try (ServerSocket closed = new ServerSocket(0)) {
                System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
            }
            try {
                h.run(h.server.console, "sparkanalyze last", "error-network");
            } finally {
                System.setProperty("https.proxyPort", proxyPort);
            }
        }
    }

    @Test
    void webhookPostsInEachFormat() throws Exception {
        String[] on = {"api-key: PUT_KEY_HERE", Harness.KEY, WEBHOOK_ON, "webhook:\n  enabled: true", URL, webhook("/hook")};
        try (Harness h = new Harness(on)) {
            int posted = Harness.OUTSIDE.webhookBodies.size();
            h.run(h.server.console, LINK, "webhook-sent");
            for (String format : List.of("slack", "generic")) {
                h.writeConfig(concat(on, "format: discord", "format: " + format, "include-full-report: false", "include-full-report: true"));
                h.server.dispatch(h.server.console, "sparkanalyze reload");
                h.server.console.received.clear();
                h.run(h.server.console, "sparkanalyze last", "webhook-sent");
            }
            List<String> bodies = bodiesSince(posted);
            JsonObject discord = JsonParser.parseString(bodies.get(0)).getAsJsonObject().getAsJsonArray("embeds").get(0).getAsJsonObject();
            assertTrue(discord.get("description").getAsString().contains("- [HIGH] Low TPS: 14.2 of a target 20\n"));
            assertFalse(discord.get("description").getAsString().contains("## Evidence"));
            String slack = JsonParser.parseString(bodies.get(1)).getAsJsonObject().get("text").getAsString();
            assertTrue(slack.startsWith("*Spark analysis*\n## Summary\nProfile a1B2c3D4e5"), slack);
            assertTrue(slack.contains("## Evidence\n- TPS is 14.2"), slack);
            JsonObject generic = JsonParser.parseString(bodies.get(2)).getAsJsonObject();
            JsonObject issue = generic.getAsJsonArray("issues").get(0).getAsJsonObject();
            assertEquals("HIGH", issue.get("severity").getAsString());
            assertEquals("14.2 of a target 20", issue.get("description").getAsString());
            assertTrue(generic.get("risksIfIgnored").getAsString().startsWith("- Players feel lag"));
        }
    }

    @Test
    void failingWebhookIsRetriedThenGivenUp() throws Exception {
        try (Harness h = new Harness("api-key: PUT_KEY_HERE", Harness.KEY, WEBHOOK_ON, "webhook:\n  enabled: true",
                URL, webhook("/status/500"), "max-retries: 3", "max-retries: 2", "failure-threshold: 5", "failure-threshold: 2")) {
            int posted = Harness.OUTSIDE.webhookBodies.size();
            for (int send = 1; send <= 3; send++) {
                h.server.console.received.clear();
                h.run(h.server.console, LINK, "analysis-complete");
                int expected = Math.min(send, 2) * 3;
                h.server.tickUntil(() -> bodiesSince(posted).size() >= expected, 10000);
            }
            Thread.sleep(500);
            assertEquals(6, bodiesSince(posted).size());
            assertTrue(h.logged("2 failures in a row: no more webhooks will be sent"));
            assertFalse(h.server.console.received.stream().anyMatch(m -> m.contains(h.text("webhook-sent"))));
        }
    }

    private static String[] concat(String[] first, String... more) {
        String[] all = Arrays.copyOf(first, first.length + more.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }
}
