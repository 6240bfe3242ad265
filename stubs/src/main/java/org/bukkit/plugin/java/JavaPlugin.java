// Stand-in for Spigot's JavaPlugin: a plug-in's server, its data folder and its config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    private Server server;
    private File dataFolder;
    private FileConfiguration config;

    // Called by the server before onEnable.
    public void init(Server server, File dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            Map<String, Object> values = new Yaml().load(bundledConfig());
            File file = new File(dataFolder, "config.yml");
            try {
                Map<String, Object> edited = file.exists() ? new Yaml().load(Files.readString(file.toPath())) : null;
                // Only top-level keys are merged, so a nested section in the edited file replaces
                // the bundled one whole, whereas Bukkit falls back to the default per key path.
                values.putAll(edited == null ? Map.of() : edited);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            config = new FileConfiguration(values);
        }
        return config;
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (!file.exists()) {
            dataFolder.mkdirs();
            try (InputStream in = bundledConfig()) {
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private InputStream bundledConfig() {
        return getClass().getClassLoader().getResourceAsStream("config.yml");
    }
}
