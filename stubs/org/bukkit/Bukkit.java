// Stand-in for the Paper server and API. Its console loads the plug-in that plugin.yml names,
// enables it, ticks 20 times a second and runs each console line on the tick thread.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class Bukkit {

    public static final List<Player> online = new ArrayList<>();
    public static BossBar bar;
    public static boolean running;
    private static Server server;
    private static JavaPlugin plugin;
    private static Map<?, ?> commands;

    /** The plugin manager and the scheduler. */
    public static class Server {
        private record Task(Runnable run, long first, long period) {
        }

        private final List<Listener> listeners = new ArrayList<>();
        private final Map<Integer, Task> tasks = new LinkedHashMap<>();
        private int lastId;
        private long tick;

        /**
         * The plugin argument is ignored, so listeners are not tied to a plug-in as Bukkit ties
         * them.
         */
        public void registerEvents(Listener listener, JavaPlugin plugin) { listeners.add(listener); }

        public void callEvent(Object event) throws ReflectiveOperationException {
            for (Listener listener : listeners) {
                for (Method method : listener.getClass().getMethods()) {
                    // Handlers run in listener order with no EventPriority sorting, unlike Bukkit.
                    if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                        method.invoke(listener, event);
                    }
                }
            }
        }

        public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable run, long delay, long period) {
            tasks.put(++lastId, new Task(run, tick + delay, period));
            return lastId;
        }

        public void cancelTask(int id) { tasks.remove(id); }

        public void tick() {
            tick++;
            for (Integer id : List.copyOf(tasks.keySet())) {
                Task task = tasks.get(id);
                if (task != null && tick >= task.first && (tick - task.first) % task.period == 0) task.run.run();
            }
        }
    }

    public static Server getPluginManager() { return server; }

    /**
     * Both getters return the same Server, where Bukkit has a separate PluginManager and
     * BukkitScheduler.
     */
    public static Server getScheduler() { return server; }

    public static Collection<Player> getOnlinePlayers() { return List.copyOf(online); }

    /**
     * The style argument is ignored here, unlike Bukkit, which applies it to the bar.
     */
    public static BossBar createBossBar(String title, BarColor color, BarStyle style) { return bar = new BossBar(title, color); }

    /**
     * Only the plug-in's onDisable is called; players are not disconnected as on a real server
     * stop.
     */
    public static void shutdown() {
        if (running) plugin.onDisable();
        running = false;
    }

    /** A fresh server: loads the plug-in that plugin.yml names into pluginsDir/NAME/ and enables it. */
    public static JavaPlugin start(File pluginsDir) throws ReflectiveOperationException {
        Map<?, ?> description = new Yaml().load(Bukkit.class.getResourceAsStream("/plugin.yml"));
        online.clear();
        server = new Server();
        commands = (Map<?, ?>) description.get("commands");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
        plugin.init((String) description.get("name"), pluginsDir);
        running = true;
        plugin.onEnable();
        return plugin;
    }

    public static Player join(String name) throws ReflectiveOperationException {
        Player player = new Player(name);
        online.add(player);
        server.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public static String ping() throws ReflectiveOperationException {
        ServerListPingEvent event = new ServerListPingEvent();
        server.callEvent(event);
        return event.motd;
    }

    private static void console(String line) throws ReflectiveOperationException {
        String[] words = line.trim().split("\\s+");
        CommandSender console = System.out::println;
        if (commands.containsKey(words[0])) {
            plugin.onCommand(console, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
        } else if (words[0].equals("join")) {
            join(words[1]);
        } else if (words[0].equals("ping")) {
            console.sendMessage("MOTD: " + ping());
        } else if (words[0].equals("bar")) {
            console.sendMessage(bar.title + " | " + bar.progress + " | " + bar.color + " | seen by " + bar.players.stream().map(Player::getName).toList());
        } else if (words[0].equals("stop")) {
            shutdown();
        }
    }

    public static void main(String[] args) throws InterruptedException, ReflectiveOperationException {
        start(new File("plugins"));
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        while (running) {
            Thread.sleep(50);
            try {
                for (String line; running && (line = lines.poll()) != null; ) console(line);
                if (running) server.tick();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
