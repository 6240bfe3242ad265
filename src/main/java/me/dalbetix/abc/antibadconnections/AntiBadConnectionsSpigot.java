/*
 * Runs the same address check as the proxy listener, here on the server's asynchronous pre-login
 * event. onEnable writes the bundled default config.yml if needed and registers the class as its
 * own listener. onPreLogin reads api-url, Prefix and the two messages from the configuration on
 * each call. It then queries the service, takes the status and the score by position, and either
 * refuses the login or logs a console warning depending on the score.
 */
package me.dalbetix.abc.antibadconnections;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class AntiBadConnectionsSpigot extends JavaPlugin implements Listener {

    @Override
    public void onEnable() {
        // copyDefaults lets keys from the bundled config.yml fill in any that are missing from the
        // loaded one. saveDefaultConfig writes the bundled file only when none exists yet.
        this.getConfig().options().copyDefaults(true);
        saveDefaultConfig();
        getServer().getPluginManager().registerEvents(this, this);
        this.getServer().getConsoleSender().sendMessage(ChatColor.AQUA + "Enabled " + ChatColor.GOLD + "AntiBadConnections");
    }

    @Override
    public void onDisable() {
        this.getServer().getConsoleSender().sendMessage(ChatColor.AQUA + "Disabled " + ChatColor.GOLD + "AntiBadConnections");
    }
    
    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent e) throws Exception {
        // getHostAddress returns the bare address, as in the proxy version.
        String playerIP = e.getAddress().getHostAddress();
        if(!playerIP.equals("127.0.0.1")) {
            // The address is appended directly to the configured api-url, so the URL must end
            // exactly where the service expects the IP.
            URL url = new URL(getConfig().getString("api-url") + playerIP);
            HttpURLConnection http = (HttpURLConnection)url.openConnection();
            http.setRequestProperty("Accept", "application/json");
            http.setConnectTimeout(5000);
            http.setReadTimeout(5000);
            // The event is fired off the main server thread, so this blocking request, with up to
            // 5000 ms each for connect and read, does not stall the main thread.
            int responseCode = http.getResponseCode();
            InputStream inputStream;
            if (200 <= responseCode && responseCode <= 299) {
                inputStream = http.getInputStream();
            } else {
                inputStream = http.getErrorStream() != null ? http.getErrorStream() : InputStream.nullInputStream();
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String currentLine;
            StringBuilder response = new StringBuilder();
            while((currentLine = in.readLine()) != null) {
                response.append(currentLine);
            }
            in.close();
            // Pull the status message and fraud score out of the JSON response by position
            String message;
            int fraudscore;
            try {
                // The second comma piece's token at index 2 is taken as the status, and the third
                // piece's token at index 3 as the score. A short or non-numeric body leaves the
                // message empty and the score at 0.
                message = response.toString().split(",")[1].split("[^a-zA-Z0-9']+")[2];
                fraudscore = Integer.parseInt(response.toString().split(",")[2].split("[^a-zA-Z0-9']+")[3]);
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException ex) {
                message = "";
                fraudscore = 0;
            }
            // A Success status with a score from 1 to 74 only logs, 75 or more refuses the login,
            // and 0 or less admits. Any other status, including a failed parse, refuses with
            // reconnect-message.
            if(message.equals("Success")) {
                if(fraudscore > 0) {
                    if(fraudscore < 75) {
                        this.getServer().getConsoleSender().sendMessage(ChatColor.AQUA + "IP " + ChatColor.GREEN + playerIP + " " + ChatColor.AQUA + "Has triggered AniBadConnections, " + ChatColor.YELLOW + "Detection LVL: " + ChatColor.GOLD + fraudscore);
                    }else if(fraudscore >= 75) {
                        // KICK_BANNED rejects the login before the player joins. The rejection
                        // shows the color-translated prefix and message on two lines.
                        e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, ChatColor.translateAlternateColorCodes('&', getConfig().getString("Prefix")) + '\n' + ChatColor.translateAlternateColorCodes('&', getConfig().getString("kick-message")));
                        this.getServer().getConsoleSender().sendMessage(ChatColor.AQUA + "IP " + ChatColor.GREEN + playerIP + " " + ChatColor.AQUA + "Has triggered AniBadConnections, " + ChatColor.RED + "Detection LVL: " + ChatColor.GOLD + fraudscore);
                    }
                }
            }else {
                e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, ChatColor.translateAlternateColorCodes('&', getConfig().getString("Prefix")) + '\n' + ChatColor.translateAlternateColorCodes('&', getConfig().getString("reconnect-message")));
            }
            http.disconnect();
        }
    }
}
