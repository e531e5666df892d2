package com.quavobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

class PluginTest {

    @Test
    void startWritesDefaultsRegistersTheCommandAndStopLogs() throws Exception {
        try (Harness h = new Harness()) {
            assertTrue(h.plugin.isEnabled());
            assertTrue(new File(h.plugin.getDataFolder(), "config.yml").isFile());
            assertTrue(new File(h.plugin.getDataFolder(), "lang/messages_en-US.yml").isFile());
            assertTrue(h.logged("Spark plugin not detected"));
            assertTrue(h.logged(h.text("plugin-enabled")));
            h.run(h.server.console, "sparkanalyze", "command-usage");
            h.server.disablePlugins();
            assertTrue(h.logged(h.text("plugin-disabled")));
        }
    }

    @Test
    void badConfigDisablesThePlugin() throws Exception {
        String[][] bad = {
            {"provider: openai", "provider: chatbot"},
            {"temperature: 0.2", "temperature: 2.5"},
            {"max-tokens: 2000", "max-tokens: 0"},
        };
        for (String[] replacement : bad) {
            try (Harness h = new Harness(replacement)) {
                assertFalse(h.plugin.isEnabled(), replacement[1]);
                assertTrue(h.logged("Configuration error"), replacement[1]);
                h.server.dispatch(h.server.console, "sparkanalyze");
                assertTrue(h.server.console.received.get(0).startsWith("Unknown command"));
            }
        }
    }

    @Test
    void noPermissionBeforeUsage() throws Exception {
        try (Harness h = new Harness()) {
            StandInServer.OnlinePlayer steve = h.server.player("Steve");
            h.run(steve, "sparkanalyze", "command-no-permission");
            h.server.runConsoleLine("op Steve");
            h.run(steve, "sparkanalyze", "command-usage");
        }
    }

    @Test
    void reloadNeedsItsPermissionAndReportsABadConfig() throws Exception {
        try (Harness h = new Harness()) {
            StandInServer.Sender analyst = new StandInServer.Sender("Analyst") {
                @Override
                public boolean hasPermission(String name) {
                    return name.equals("quavobex.analyze");
                }
            };
            h.run(analyst, "sparkanalyze reload", "command-no-permission");

            h.writeConfig("model: gpt-4.1-mini", "model: gpt-5");
            h.run(h.server.console, "sparkanalyze reload", "config-reloaded");
            assertEquals("gpt-5", h.plugin.getPluginConfig().getModel());

            h.writeConfig("temperature: 0.2", "temperature: -1");
            h.run(h.server.console, "sparkanalyze reload", "config-reload-failed");
            assertTrue(h.server.console.received.get(1).contains("Temperature must be between 0.0 and 2.0"));
        }
    }

    @Test
    void tabCompletesTheFirstArgumentOnly() throws Exception {
        try (Harness h = new Harness()) {
            CommandSender console = h.server.console;
            assertEquals(List.of("upload", "last", "reload"), h.server.tabComplete(console, "sparkanalyze "));
            assertEquals(List.of("reload"), h.server.tabComplete(console, "sparkanalyze RE"));
            assertEquals(List.of(), h.server.tabComplete(console, "sparkanalyze last "));
        }
    }

    @Test
    void uploadModeTakesOnlyJsonAndTimesOut() throws Exception {
        try (Harness h = new Harness()) {
            h.run(h.server.console, "sparkanalyze upload", "command-player-only");

            h.server.runConsoleLine("op Alex");
            StandInServer.OnlinePlayer alex = h.server.player("Alex");
            h.run(alex, "sparkanalyze upload", "upload-instructions");
            AsyncPlayerChatEvent chat = h.server.chat(alex, "hello everyone").get();
            assertFalse(chat.isCancelled());
            h.server.tick(1199);
            assertFalse(alex.received.stream().anyMatch(m -> m.contains(h.text("upload-timeout"))));
            h.server.tick();
            h.await(alex, "upload-timeout");
            assertFalse(h.server.chat(alex, "{\"threads\":[]}").get().isCancelled());
        }
    }

    @Test
    void playersWaitFiveSecondsButTheConsoleDoesNot() throws Exception {
        try (Harness h = new Harness()) {
            h.server.runConsoleLine("op Steve");
            StandInServer.OnlinePlayer steve = h.server.player("Steve");
            h.run(steve, "sparkanalyze last", "spark-no-last-profile");
            h.server.dispatch(steve, "sparkanalyze last");
            h.server.dispatch(steve, "sparkanalyze https://spark.lucko.me/a1B2c3D4e5");
            h.server.tick(5);
            assertEquals(1, steve.received.size());

            h.server.dispatch(h.server.console, "sparkanalyze last");
            h.server.dispatch(h.server.console, "sparkanalyze last");
            assertEquals(2, h.server.console.received.size());
        }
    }

    @Test
    void editedMessagesWinAndAnUnknownLanguageFallsBack() throws Exception {
        try (Harness h = new Harness("language: en-US", "language: fr-FR")) {
            assertEquals("en-US", h.plugin.getMessageManager().getCurrentLanguage());
            File messages = new File(h.plugin.getDataFolder(), "lang/messages_en-US.yml");
            Files.writeString(messages.toPath(),
                    Files.readString(messages.toPath()).replace("Configuration reloaded.", "Config is fresh."));
            h.run(h.server.console, "sparkanalyze reload", "config-reloaded");
            assertTrue(h.server.console.received.get(0).endsWith("Config is fresh."));
        }
    }
}
