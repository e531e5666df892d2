// Stand-in for a Bukkit/Paper Minecraft server (the real one is not rebuilt here): it loads the plug-ins in
// plugins/ by their plugin.yml, ticks a main thread 20 times a second, runs async tasks on other threads and
// reads console lines. Players are named command senders that exist from their first use; there is no world.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    private static final Logger LOG = Logger.getLogger("Server");
    /**
     * Every scheduling call returns this one empty task, whereas Bukkit returns a separate task
     * for each call, with an id, that can be cancelled.
     */
    private static final BukkitTask TASK = new BukkitTask() { };

    private record Task(long runAt, long sequence, Plugin plugin, Runnable runnable) { }

    private record Handler(Plugin plugin, Listener listener, Method method, int priority) { }

    private final File pluginsFolder;
    private final Thread mainThread;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final PriorityQueue<Task> tasks = new PriorityQueue<>(
            Comparator.comparingLong(Task::runAt).thenComparingLong(Task::sequence));
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Server async");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, OnlinePlayer> players = new ConcurrentHashMap<>();
    public final Sender console = new Sender("CONSOLE");
    private long currentTick;
    private long taskSequence;
    private volatile boolean running = true;

    /** The thread that creates the server is its main thread. */
    public StandInServer(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        this.mainThread = Thread.currentThread();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s] [%3$s] %5$s%6$s%n");
        StandInServer server = new StandInServer(new File("plugins"));
        File[] jars = server.pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        // Jars load in the order listFiles gives; Bukkit orders plug-ins by the depend and
        // softdepend entries of plugin.yml, which are not read here.
        for (File jar : jars == null ? new File[0] : jars) {
            server.loadPlugin(jar);
        }
        server.enablePlugins();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String consoleLine = line;
                    server.schedule(null, () -> server.runConsoleLine(consoleLine), 1);
                }
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Console closed", e);
            }
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        LOG.info("Done! Console lines: <command>, as <player> <line>, tab <line>, op <player>, deop <player>, stop");
        while (server.running) {
            long start = System.currentTimeMillis();
            server.tick();
            Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - start)));
        }
        server.disablePlugins();
        System.exit(0);
    }

    /** Loads a plug-in from a jar, or a folder of classes, that holds a plugin.yml. */
    public JavaPlugin loadPlugin(File source) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, getClass().getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) {
            throw new IllegalArgumentException(source + " has no plugin.yml");
        }
        Map<String, Object> description;
        try (InputStream in = descriptor.openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        LOG.info("Loading " + name + " " + description.get("version"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> own = new LinkedHashMap<>();
        for (String command : section(description, "commands").keySet()) {
            PluginCommand pluginCommand = new PluginCommand(command, plugin);
            own.put(command.toLowerCase(), pluginCommand);
            commands.put(command.toLowerCase(), pluginCommand);
        }
        section(description, "permissions").forEach((permission, value) ->
                permissionDefaults.put(permission, String.valueOf(
                        value instanceof Map<?, ?> map && map.get("default") != null ? map.get("default") : "op")));
        plugin.init(this, name, new File(pluginsFolder, name), own);
        plugins.put(name, plugin);
        return plugin;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Object map, String key) {
        Object value = map instanceof Map<?, ?> m ? m.get(key) : null;
        return value instanceof Map ? (Map<String, Object>) value : Map.of();
    }

    public void enablePlugins() {
        for (JavaPlugin plugin : plugins.values()) {
            LOG.info("Enabling " + plugin.getName());
            try {
                plugin.setEnabled(true);
            } catch (Throwable e) {
                LOG.log(Level.SEVERE, "Error enabling " + plugin.getName(), e);
                disablePlugin(plugin);
            }
        }
    }

    public void disablePlugins() {
        plugins.values().forEach(this::disablePlugin);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            LOG.info("Disabling " + plugin.getName());
            // Only the event handlers are dropped: Bukkit also cancels the plug-in's tasks, while
            // here its queued main-thread tasks stay queued and are skipped when due, and its
            // async tasks are not stopped.
            handlers.removeIf(handler -> handler.plugin() == plugin);
            ((JavaPlugin) plugin).setEnabled(false);
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // getMethods gives only public methods, so a non-public EventHandler method is not
        // registered, unlike Bukkit, which also scans the listener class's declared methods; nor
        // is the parameter checked to be an event type.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method, annotation.priority().ordinal()));
            }
        }
    }

    /** Says a chat line as the player: the chat event is fired off the main thread, and an uncancelled line is shown. */
    public CompletableFuture<AsyncPlayerChatEvent> chat(Player player, String message) {
        return CompletableFuture.supplyAsync(() -> {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
            handlers.stream().sorted(Comparator.comparingInt(Handler::priority))
                    .filter(handler -> handler.method().getParameterTypes()[0].isInstance(event))
                    .forEach(handler -> {
                        try {
                            handler.method().invoke(handler.listener(), event);
                        } catch (Exception e) {
                            LOG.log(Level.SEVERE, "Could not pass the chat event to " + handler.plugin().getName(), e);
                        }
                    });
            if (!event.isCancelled()) {
                // The line is only logged as <name> message; Bukkit builds it from the event's
                // format and sends it to the event's recipients, which this event lacks.
                LOG.info("<" + player.getName() + "> " + message);
            }
            return event;
        }, async);
    }

    /** Runs a command line, with or without its leading slash, as the sender. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().replaceFirst("^/", "").split(" +");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        // The executor is called without testing the command's permission from plugin.yml, which
        // Bukkit tests first.
        if (command == null || !command.getPlugin().isEnabled() || command.getExecutor() == null) {
            sender.sendMessage("Unknown command: " + parts[0]);
            return false;
        }
        try {
            // A false result is passed back with nothing sent, where Bukkit sends the sender the
            // command's usage message.
            return command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Unhandled exception executing " + line, e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** The completions of the last word of a command line. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null || !command.getPlugin().isEnabled() || command.getTabCompleter() == null) {
            return List.of();
        }
        return command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public void runConsoleLine(String line) {
        String[] words = line.trim().split(" +", 3);
        switch (words[0].toLowerCase()) {
            case "" -> { }
            case "stop" -> running = false;
            case "tab" -> System.out.println("Completions: " + String.join(", ",
                    tabComplete(console, line.trim().length() > 4 ? line.stripLeading().substring(4) : "")));
            case "op", "deop" -> {
                if (words.length < 2) {
                    System.out.println("Usage: " + words[0] + " <player>");
                } else {
                    player(words[1]).op = words[0].equalsIgnoreCase("op");
                    LOG.info((words[0].equalsIgnoreCase("op") ? "Made " : "Made no longer ") + words[1] + " a server operator");
                }
            }
            case "as" -> {
                if (words.length < 3) {
                    System.out.println("Usage: as <player> </command | chat line>");
                } else if (words[2].startsWith("/")) {
                    dispatch(player(words[1]), words[2]);
                } else {
                    chat(player(words[1]), words[2]);
                }
            }
            default -> dispatch(console, line);
        }
    }

    public OnlinePlayer player(String name) {
        // Any name yields a player, made on first use and kept by its lower-case name, whereas
        // Bukkit knows only players who have joined.
        return players.computeIfAbsent(name.toLowerCase(), key -> new OnlinePlayer(name));
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, Math.max(1, delay));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        async.execute(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                LOG.log(Level.SEVERE, "Async task of " + plugin.getName() + " failed", e);
            }
        });
        return TASK;
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable task, long delay) {
        tasks.add(new Task(currentTick + delay, taskSequence++, plugin, task));
        return TASK;
    }

    /** One tick of the main thread: runs every task that is due. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            while (!tasks.isEmpty() && tasks.peek().runAt() <= currentTick) {
                due.add(tasks.poll());
            }
        }
        for (Task task : due) {
            if (task.plugin() == null || task.plugin().isEnabled()) {
                try {
                    task.runnable().run();
                } catch (Throwable e) {
                    LOG.log(Level.SEVERE, "Task failed", e);
                }
            }
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /** Ticks, giving other threads time between ticks, until the condition holds or the time is up. */
    public void tickUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("Timed out after " + timeoutMs + " ms");
            }
            tick();
            Thread.sleep(5);
        }
    }

    /** A command sender that prints, and keeps, what reaches it. The console holds every permission. */
    public static class Sender implements CommandSender {
        private final String name;
        public final List<String> received = new CopyOnWriteArrayList<>();

        public Sender(String name) {
            this.name = name;
        }

        @Override
        public void sendMessage(String message) {
            String text = ChatColor.stripColor(message);
            received.add(text);
            System.out.println("-> " + name + ": " + text);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    /** A player: its permissions follow the plugin.yml defaults and whether it is an operator. */
    public final class OnlinePlayer extends Sender implements Player {
        private final UUID uniqueId;
        private volatile boolean op;

        OnlinePlayer(String name) {
            super(name);
            this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public UUID getUniqueId() {
            return uniqueId;
        }

        @Override
        public boolean hasPermission(String name) {
            // Only the plugin.yml default counts here: Bukkit also applies permissions granted
            // through attachments and through parent permissions' children.
            return switch (permissionDefaults.getOrDefault(name, "op").toLowerCase()) {
                case "true" -> true;
                case "false" -> false;
                case "not op", "notop", "!op" -> !op;
                default -> op;
            };
        }
    }
}
