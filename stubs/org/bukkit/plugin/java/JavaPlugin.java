// Stand-in for the Paper API: a plug-in with its logger and its data folder's config.yml, read
// and written through SnakeYAML.
package org.bukkit.plugin.java;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {

    private File configFile;
    private Logger logger;
    private Config config;

    /** The config's keys; a dotted path such as target.year names nested keys. */
    public static class Config {
        private final Map<String, Object> root;

        Config(Map<String, Object> root) { this.root = root; }

        private Object get(String path) {
            Object value = root;
            for (String key : path.split("\\.")) value = value instanceof Map<?, ?> map ? map.get(key) : null;
            return value;
        }

        public String getString(String path, String def) {
            Object value = get(path);
            return value == null ? def : value.toString();
        }

        public int getInt(String path) { return get(path) instanceof Number number ? number.intValue() : 0; }

        @SuppressWarnings("unchecked")
        public void set(String path, Object value) {
            String[] keys = path.split("\\.");
            Map<String, Object> map = root;
            for (int i = 0; i < keys.length - 1; i++) map = (Map<String, Object>) map.computeIfAbsent(keys[i], key -> new LinkedHashMap<>());
            map.put(keys[keys.length - 1], value);
        }
    }

    /** Called by the server when it loads the plug-in into pluginsDir/NAME/. */
    public void init(String name, File pluginsDir) {
        configFile = new File(pluginsDir, name + "/config.yml");
        logger = Logger.getLogger(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) { return false; }

    public Logger getLogger() { return logger; }

    public void saveDefaultConfig() {
        if (configFile.exists()) return;
        configFile.getParentFile().mkdirs();
        io(() -> Files.copy(getClass().getResourceAsStream("/config.yml"), configFile.toPath()));
    }

    public Config getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * A missing file throws here, and the jar's config.yml is not applied as defaults, unlike
     * Bukkit's reloadConfig.
     */
    public void reloadConfig() { config = new Config(io(() -> new Yaml().load(Files.readString(configFile.toPath())))); }

    /**
     * SnakeYAML's default dump writes nested maps of plain values in flow style, such as {year:
     * 2030, month: 1}, where Bukkit's saveConfig writes block style.
     */
    public void saveConfig() { io(() -> Files.writeString(configFile.toPath(), new Yaml().dump(getConfig().root))); }

    private static <T> T io(Callable<T> call) {
        try {
            return call.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
