/*
 * Runs the shared cases in the Spigot server stub, plus a check that config keys missing from the
 * file fall back to the jar's bundled values.
 */
package me.dalbetix.abc.antibadconnections;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class SpigotIT extends PreLoginCases {
    SpigotIT() {
        super("org.bukkit.Server", "KICK_BANNED: ");
    }

    @Test
    void keysMissingFromConfigComeFromBundledDefaults() throws IOException {
        Files.createDirectories(plugins.resolve("AntiBadConnections"));
        // Only api-url is written, so the prefix and kick message expected come from the bundled
        // config.yml.
        Files.writeString(plugins.resolve("AntiBadConnections/config.yml"), "api-url: " + url("/api/json/ip/KEY/") + "\n");
        assertShows(run("203.0.113.75"), "203.0.113.75 KICK_BANNED: §6AntiBadConnections\n§bVPN/Proxy detected!");
    }
}
