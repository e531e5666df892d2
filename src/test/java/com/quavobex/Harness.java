package com.quavobex;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.ChatColor;
import standin.OutsideServers;
import standin.StandInServer;

/**
 * The plug-in, as built in target/classes, loaded and enabled by the stand-in server, with the
 * outside servers stand-in reached through this JVM's proxy and trust store settings.
 */
final class Harness implements AutoCloseable {
    static final OutsideServers OUTSIDE;
    static final String KEY = "api-key: sk-test-0123456789abcdefghij";

    static {
        try {
            File trustStore = Files.createTempDirectory("outside").resolve("trust.p12").toFile();
            OUTSIDE = new OutsideServers(new File("../stubs/profiles"), 0, 0, trustStore);
            for (String option : OUTSIDE.jvmOptions().split(" ")) {
                String[] property = option.substring(2).split("=", 2);
                System.setProperty(property[0], property[1]);
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    final StandInServer server;
    final QuavoBexPlugin plugin;
    final List<LogRecord> log = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            log.add(record);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    /**
     * Starts the plug-in; pairs of texts, when given, are replaced in the bundled config.yml, which
     * is then written to the data folder first.
     */
    Harness(String... configReplacements) throws Exception {
        server = new StandInServer(Files.createTempDirectory("plugins").toFile());
        plugin = (QuavoBexPlugin) server.loadPlugin(new File("target/classes"));
        if (configReplacements.length > 0) {
            writeConfig(configReplacements);
        }
        plugin.getLogger().addHandler(handler);
        server.enablePlugins();
    }

    void writeConfig(String... replacements) throws Exception {
        String config = Files.readString(Path.of("target/classes/config.yml"));
        for (int i = 0; i < replacements.length; i += 2) {
            config = config.replace(replacements[i], replacements[i + 1]);
        }
        Files.createDirectories(plugin.getDataFolder().toPath());
        Files.writeString(new File(plugin.getDataFolder(), "config.yml").toPath(), config);
    }

    /** The message's text, without colours, up to its first placeholder. */
    String text(String key) {
        return ChatColor.stripColor(plugin.getMessageManager().get(key)).split("\\{")[0];
    }

    /** Runs the line as the sender and ticks until a message holding the key's text reaches it. */
    void run(StandInServer.Sender sender, String line, String key) throws InterruptedException {
        server.dispatch(sender, line);
        await(sender, key);
    }

    void await(StandInServer.Sender sender, String key) throws InterruptedException {
        server.tickUntil(() -> sender.received.stream().anyMatch(m -> m.contains(text(key))), 15000);
    }

    boolean logged(String text) {
        return log.stream().anyMatch(r -> r.getMessage().contains(text));
    }

    @Override
    public void close() {
        server.disablePlugins();
        plugin.getLogger().removeHandler(handler);
    }
}
