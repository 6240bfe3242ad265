// Stand-in for Spigot's FileConfiguration: a plug-in's config.yml, over the config.yml in its jar.
package org.bukkit.configuration.file;

import java.util.Map;
import java.util.Objects;

public class FileConfiguration {
    private final Map<String, Object> values;

    public FileConfiguration(Map<String, Object> values) {
        this.values = values;
    }

    public FileConfiguration options() {
        return this;
    }

    // Defaults are copied only into a file that the configuration saves, and this one saves none.
    public FileConfiguration copyDefaults(boolean value) {
        return this;
    }

    public String getString(String path) {
        return Objects.toString(values.get(path), null);
    }
}
