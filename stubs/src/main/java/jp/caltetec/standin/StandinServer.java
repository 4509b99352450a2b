// Stand-in Paper server (stubs/, not part of the plugin): runs FeaberTeleport here.
package jp.caltetec.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * The server: plugins, worlds, players, mobs, events, commands and a 20-tick-a-second scheduler.
 * Everything runs on the thread that calls it, which acts as the main thread.
 */
public final class StandinServer implements Server, PluginManager, ServicesManager, BukkitScheduler {
    private static final long TICK_MILLIS = 50L;

    private final Path root;
    private final PrintStream out;
    private final List<String> printed = new ArrayList<>();
    private final Map<String, StandinWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandinPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, StandinPlayer> lastSessions = new HashMap<>();
    private final Map<Integer, StandinEntity.Mob> mobs = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Registration> handlers = new ArrayList<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final MemoryEconomy economy;
    private final CommandSender console = new ConsoleSender();
    private long lastTickAt = System.currentTimeMillis();
    private long nextTaskId;
    private int nextMobNumber = 1;

    /** Starts on root, the folder that holds plugins/; without the economy plugin when withEconomy is false. */
    public StandinServer(Path root, PrintStream out, boolean withEconomy) {
        this.root = root;
        this.out = out;
        createWorld("world");
        this.economy = withEconomy ? new MemoryEconomy() : null;
        if (economy != null) {
            services.put(Economy.class, economy);
        }
        Bukkit.setServer(this);
    }

    // ---- plugins

    /** Loads a plugin jar or classes folder with its plugin.yml and enables it. */
    public JavaPlugin loadPlugin(Path path) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {path.toUri().toURL()}, getClass().getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) {
            throw new IllegalArgumentException(path + " has no plugin.yml");
        }
        Map<?, ?> description;
        try (InputStream input = descriptor.openStream()) {
            description = new Yaml(new SafeConstructor(new LoaderOptions()))
                    .load(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        String name = String.valueOf(description.get("name"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main")))
                .getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> pluginCommands = new LinkedHashMap<>();
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((key, value) -> {
                String usage = value instanceof Map<?, ?> options && options.get("usage") != null
                        ? String.valueOf(options.get("usage")) : "/" + key;
                PluginCommand command = new PluginCommand(String.valueOf(key), usage, plugin);
                pluginCommands.put(command.getName(), command);
                commands.put(command.getName().toLowerCase(Locale.ROOT), command);
            });
        }
        if (description.get("permissions") instanceof Map<?, ?> declared) {
            declared.forEach((key, value) -> permissionDefaults.put(String.valueOf(key),
                    value instanceof Map<?, ?> options && options.get("default") != null
                            ? String.valueOf(options.get("default")) : "op"));
        }
        Logger logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        for (Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
        }
        logger.addHandler(new PrintingHandler(name));
        File dataFolder = root.resolve("plugins").resolve(name).toFile();
        plugin.init(this, name, dataFolder, logger, loader, pluginCommands);
        plugins.add(plugin);
        logger.info("Enabling " + name);
        try {
            plugin.setEnabled(true);
        } catch (Throwable throwable) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + name, throwable);
            disablePlugin(plugin);
        }
        return plugin;
    }

    @Override
    public void disablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getName());
        try {
            plugin.setEnabled(false);
        } catch (Throwable throwable) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), throwable);
        }
        handlers.removeIf(registration -> registration.plugin() == plugin);
        tasks.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
    }

    /** Disables every plugin, as the server's stop does. */
    public void stop() {
        for (JavaPlugin plugin : new ArrayList<>(plugins)) {
            disablePlugin(plugin);
        }
        print("* server stopped");
    }

    boolean hasPermission(boolean op, String permission) {
        String declared = permissionDefaults.get(permission);
        if (declared == null) {
            return op;
        }
        return switch (declared.toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    // ---- events

    @Override
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are scanned, so a listener's non-public @EventHandler methods are
        // skipped here, while Bukkit also registers handlers declared non-public on the listener
        // class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Registration(plugin, listener, method, annotation.priority(),
                        annotation.ignoreCancelled()));
            }
        }
        handlers.sort(Comparator.comparing(Registration::priority));
    }

    /** Runs the handlers by priority, LOWEST to MONITOR, skipping ignoreCancelled ones once cancelled. */
    public <E extends Event> E callEvent(E event) {
        for (Registration registration : new ArrayList<>(handlers)) {
            if (!registration.method().getParameterTypes()[0].isInstance(event)
                    || (registration.plugin() != null && !registration.plugin().isEnabled())
                    || (registration.ignoreCancelled() && event instanceof Cancellable cancellable
                            && cancellable.isCancelled())) {
                continue;
            }
            try {
                registration.method().invoke(registration.listener(), event);
            } catch (InvocationTargetException exception) {
                Logger logger = registration.plugin() == null ? Logger.getGlobal() : registration.plugin().getLogger();
                logger.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName(),
                        exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
        return event;
    }

    // ---- commands

    /** Runs "/name args" as the sender; false from the executor sends the usage. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        // No permission check runs before the executor and plugin.yml aliases are never
        // registered, whereas Bukkit tests the command's permission first and also accepts its
        // declared aliases.
        if (command == null || !command.getPlugin().isEnabled() || command.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command: /" + words[0]));
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (!command.getExecutor().onCommand(sender, command, words[0], args)) {
            for (String usage : command.getUsage().replace("<command>", words[0]).split("\n")) {
                sender.sendMessage(Component.text(usage));
            }
        }
    }

    /** The completions for the last argument of a partly typed command line. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String text = line.replaceFirst("^\\s*/", "");
        String[] words = text.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || !command.getPlugin().isEnabled() || command.getTabCompleter() == null) {
            return List.of();
        }
        List<String> result = command.getTabCompleter()
                .onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        // A null list gives no completions here, while Bukkit's PluginCommand falls back to the
        // names of online players that match the last argument.
        return result == null ? List.of() : result;
    }

    public CommandSender console() {
        return console;
    }

    // ---- scheduler

    @Override
    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable runnable, long delay) {
        return schedule(plugin, runnable, delay, 0L);
    }

    @Override
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable runnable, long delay, long period) {
        return schedule(plugin, runnable, delay, Math.max(1L, period));
    }

    /**
     * A delay of n ticks is due n x 50 ms of wall clock after scheduling, and runs on the first tick
     * from then on, so a task never runs before the time its ticks stand for.
     */
    private Task schedule(JavaPlugin plugin, Runnable runnable, long delay, long period) {
        if (plugin != null && !plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException with this message, not
            // IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        // Due times are wall-clock milliseconds, where Bukkit counts server ticks, so calling tick
        // without waiting runs nothing early, and late ticks here do not stretch a delay the way
        // lag does on a real server.
        Task task = new Task(++nextTaskId, plugin, runnable, later(System.currentTimeMillis(), Math.max(1L, delay)),
                period);
        tasks.add(task);
        return task;
    }

    private static long later(long millis, long ticks) {
        return ticks > (Long.MAX_VALUE - millis) / TICK_MILLIS ? Long.MAX_VALUE : millis + ticks * TICK_MILLIS;
    }

    /** Runs one tick: every task that is due, in the order it was scheduled. */
    public void tick() {
        long now = System.currentTimeMillis();
        List<Task> due = tasks.stream()
                .filter(task -> !task.cancelled && task.dueAt <= now)
                .sorted(Comparator.comparingLong((Task task) -> task.dueAt).thenComparingLong(task -> task.id))
                .toList();
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.period == 0L) {
                task.cancelled = true;
            }
            // Only RuntimeException is caught, so an Error thrown by a task leaves tick and skips
            // the remaining due tasks, whereas Bukkit's scheduler logs any Throwable from a task
            // and carries on.
            try {
                task.runnable.run();
            } catch (RuntimeException exception) {
                Logger logger = task.plugin == null ? Logger.getGlobal() : task.plugin.getLogger();
                logger.log(Level.WARNING, "Task " + task.id + " threw an exception", exception);
            }
            if (!task.cancelled) {
                task.dueAt = later(task.dueAt, task.period);
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }

    /** Sleeps until the next tick is due by the wall clock, so 20 ticks take a second. */
    public void waitForNextTick() {
        long sleep = lastTickAt + TICK_MILLIS - System.currentTimeMillis();
        if (sleep > 0L) {
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
        lastTickAt = Math.max(lastTickAt + TICK_MILLIS, System.currentTimeMillis());
    }

    /** Lets that many ticks pass in real time. */
    public void advance(long ticks) {
        for (long index = 0; index < ticks; index++) {
            waitForNextTick();
            tick();
        }
    }

    // ---- players, worlds and entities

    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A player joins at the first world's spawn and PlayerJoinEvent fires. */
    public StandinPlayer join(String name, boolean op) {
        UUID id = offlineId(name);
        if (online.containsKey(id)) {
            throw new IllegalArgumentException(name + " is already online");
        }
        StandinPlayer previous = lastSessions.get(id);
        StandinPlayer player = new StandinPlayer(this, name, id, op, firstWorld().getSpawnLocation(),
                previous == null ? null : previous.storage());
        online.put(id, player);
        lastSessions.put(id, player);
        print("* " + name + " joined");
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** PlayerQuitEvent fires while the player is still online; then the player leaves. */
    public void quit(String name) {
        StandinPlayer player = onlinePlayer(name);
        callEvent(new PlayerQuitEvent(player));
        online.remove(player.getUniqueId());
        player.goOffline();
        print("* " + name + " left");
    }

    public StandinPlayer onlinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return (StandinPlayer) player;
    }

    public StandinWorld createWorld(String name) {
        return worlds.computeIfAbsent(name, StandinWorld::new);
    }

    public StandinWorld firstWorld() {
        return worlds.values().iterator().next();
    }

    public StandinEntity.Mob spawnMob(String kind, Location location) {
        int number = nextMobNumber++;
        StandinEntity.Mob mob = switch (kind) {
            case "zombie" -> new StandinEntity.HostileMob(this, number, kind, location);
            case "cow" -> new StandinEntity.Mob(this, number, kind, location);
            default -> throw new IllegalArgumentException("unknown mob: " + kind);
        };
        mobs.put(number, mob);
        return mob;
    }

    public StandinEntity.Mob mob(int number) {
        StandinEntity.Mob mob = mobs.get(number);
        if (mob == null) {
            throw new IllegalArgumentException("no mob " + number);
        }
        return mob;
    }

    /** One entity damages another; true when a listener cancelled the damage. */
    public boolean hit(Entity attacker, Entity victim) {
        return callEvent(new EntityDamageByEntityEvent(attacker, victim)).isCancelled();
    }

    /** An arrow from the shooter hits the victim; true when a listener cancelled the damage. */
    public boolean shoot(Entity shooter, Entity victim) {
        return hit(new StandinEntity.Arrow(this, shooter instanceof ProjectileSource source ? source : null,
                shooter.getLocation()), victim);
    }

    public void killMob(int number) {
        // Only the mob is marked dead and removed; no EntityDeathEvent fires, which Bukkit fires
        // when a living entity is killed.
        mob(number).kill();
        mobs.remove(number);
    }

    List<StandinEntity> entities() {
        List<StandinEntity> all = new ArrayList<>(online.values());
        all.addAll(mobs.values());
        return all;
    }

    /** The in-memory economy plugin, or null when the server started without it. */
    public MemoryEconomy economy() {
        return economy;
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.values().stream()
                .filter(player -> player.getName().equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandinPlayer player = online.get(id);
        if (player != null) {
            return player;
        }
        StandinPlayer previous = lastSessions.get(id);
        return new OfflineRecord(id, previous == null ? null : previous.getName());
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds.values());
    }

    @Override
    public World getWorld(String name) {
        // Names are matched exactly here, while Bukkit lowercases the name, so its lookup ignores
        // case.
        return worlds.get(name);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        Object provider = services.get(service);
        return provider == null ? null : new RegisteredServiceProvider<>((T) provider);
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        // Any size is accepted here, while Bukkit requires a multiple of 9 from 9 to 54 and throws
        // IllegalArgumentException otherwise.
        return new StandinInventory(size, holder, title);
    }

    // ---- output

    /** Prints a line and keeps it for tests. */
    public void print(String line) {
        printed.add(line);
        out.println(line);
    }

    /** Every line printed so far. */
    public List<String> printed() {
        return printed;
    }

    private record Registration(JavaPlugin plugin, Listener listener, Method method, EventPriority priority,
            boolean ignoreCancelled) {
    }

    private static final class Task implements BukkitTask {
        private final long id;
        private final JavaPlugin plugin;
        private final Runnable runnable;
        private final long period;
        private long dueAt;
        private boolean cancelled;

        private Task(long id, JavaPlugin plugin, Runnable runnable, long dueAt, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.dueAt = dueAt;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    private record OfflineRecord(UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override
        public boolean isOnline() {
            return false;
        }

        @Override
        public Player getPlayer() {
            return null;
        }
    }

    private final class ConsoleSender implements CommandSender {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(Component message) {
            print("[console] " + StandinPlayer.plain(message, new ArrayList<>()));
        }

        @Override
        public boolean hasPermission(String permission) {
            // The console holds every permission here, while in Bukkit it is an operator, so a
            // permission whose declared default is false is still refused there.
            return true;
        }
    }

    private final class PrintingHandler extends Handler {
        private final String pluginName;

        private PrintingHandler(String pluginName) {
            this.pluginName = pluginName;
        }

        @Override
        public void publish(LogRecord record) {
            StringBuilder line = new StringBuilder("[" + record.getLevel() + "] [" + pluginName + "] "
                    + record.getMessage());
            for (Throwable cause = record.getThrown(); cause != null; cause = cause.getCause()) {
                String message = cause.getMessage() == null ? "" : ": " + cause.getMessage().strip().lines().findFirst().orElse("");
                line.append(" <- ").append(cause.getClass().getSimpleName()).append(message);
            }
            print(line.toString());
        }

        @Override
        public void flush() {
            out.flush();
        }

        @Override
        public void close() {
        }
    }
}
