package me.dalbetix.abc.antibadconnections;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

public final class AntiBadConnectionsBungeeCord extends Plugin implements Listener {
    /**
     * These four fields are filled by onEnable and read on every pre-login. They stay empty
     * strings if loading fails before they are assigned.
     */
    public String prefix = "";
    public String kickMessage = "";
    public String reconnectMessage = "";
    public String apiUrl = "";
    
    @Override
    public void onEnable() {
        try {
            if (!getDataFolder().exists()) {
		getDataFolder().mkdir();
            }

            File file = new File(getDataFolder().getPath(), "config.yml");
            // An existing file is loaded and saved straight back in the provider's YAML form, and
            // only then are its four keys read.
            if (getDataFolder().exists() && file.exists()) {
                Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
                ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, file);
                prefix = config.getString("Prefix");
                kickMessage = config.getString("kick-message");
                reconnectMessage = config.getString("reconnect-message");
                apiUrl = config.getString("api-url");
            } else {
		file.createNewFile();
		Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
                config.set("Prefix", "&6AntiBadConnections");
                config.set("kick-message", "&bVPN/Proxy detected!");
                config.set("reconnect-message", "&bPlease reconnect!");
                config.set("api-url", "https://ipqualityscore.com/api/json/ip/YOUR_API_KEY/");
                prefix = config.getString("Prefix");
                kickMessage = config.getString("kick-message");
                reconnectMessage = config.getString("reconnect-message");
                apiUrl = config.getString("api-url");
                ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, file);
            }
        } catch (IOException e) {
            // The error is only printed. The listener below is still registered, so checks run
            // with whatever the fields hold.
            e.printStackTrace();
        }
	getProxy().getPluginManager().registerListener(this, this);
        getLogger().info(ChatColor.AQUA + "Enabled " + ChatColor.GOLD + "AntiBadConnections");
    }

    @Override
    public void onDisable() {
        getLogger().info(ChatColor.AQUA + "Disabled " + ChatColor.GOLD + "AntiBadConnections");
    }
    
    @EventHandler
    public void onPreLogin(PreLoginEvent e) throws Exception {
        // The bare address, IPv4 or IPv6
        String playerIP = e.getConnection().getAddress().getAddress().getHostAddress();
        if(!playerIP.equals("127.0.0.1")) {
            // The address is appended directly, so api-url must end where the service expects the
            // IP, as the default's trailing slash does.
            URL url = new URL(apiUrl + playerIP);
            HttpURLConnection http = (HttpURLConnection)url.openConnection();
            http.setRequestProperty("Accept", "application/json");
            http.setConnectTimeout(5000);
            http.setReadTimeout(5000);
            int responseCode = http.getResponseCode();
            InputStream inputStream;
            if (200 <= responseCode && responseCode <= 299) {
                inputStream = http.getInputStream();
            } else {
                // A reply outside 2xx that has no body becomes an empty stream. The parse below
                // then fails, and the player is asked to reconnect.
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
                // Take a body such as {"success":true,"message":"Success","fraud_score":88}. The
                // second comma piece is "message":"Success", which splits into an empty token,
                // message and Success, so index 2 is Success. The third piece splits into an empty
                // token, fraud, score and 88, so index 3 parses to 88. The keys must arrive in
                // this order.
                message = response.toString().split(",")[1].split("[^a-zA-Z0-9']+")[2];
                fraudscore = Integer.parseInt(response.toString().split(",")[2].split("[^a-zA-Z0-9']+")[3]);
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException ex) {
                message = "";
                fraudscore = 0;
            }
            // If the status is Success, a score of 0 or less admits silently, 1 to 74 admits with
            // a warning, and 75 or more disconnects with kick-message. Any other status, including
            // an unparseable body that falls back to an empty message, disconnects with
            // reconnect-message. In each case the prefix and the message are shown on two lines.
            if(message.equals("Success")) {
                if(fraudscore > 0) {
                    if(fraudscore < 75) {
                        getLogger().warning(ChatColor.AQUA + "IP " + ChatColor.GREEN + playerIP + " " + ChatColor.AQUA + "Has triggered AniBadConnections, " + ChatColor.YELLOW + "Detection LVL: " + ChatColor.GOLD + fraudscore);
                    }else if(fraudscore >= 75) {
                        e.getConnection().disconnect(new TextComponent(ChatColor.translateAlternateColorCodes('&', prefix) + '\n' + ChatColor.translateAlternateColorCodes('&', kickMessage)));
                        getLogger().warning(ChatColor.AQUA + "IP " + ChatColor.GREEN + playerIP + " " + ChatColor.AQUA + "Has triggered AniBadConnections, " + ChatColor.RED + "Detection LVL: " + ChatColor.GOLD + fraudscore);
                    }
                }
            }else {
                e.getConnection().disconnect(new TextComponent(ChatColor.translateAlternateColorCodes('&', prefix) + '\n' + ChatColor.translateAlternateColorCodes('&', reconnectMessage)));
            }
            http.disconnect();
        }
    }
}
