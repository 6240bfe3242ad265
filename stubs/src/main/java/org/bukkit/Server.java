// Stand-in for a Spigot server, and its plug-in manager and console: enables the plug-in jars in
// the folder given, sends a pre-login for each address given and prints what became of it, then
// disables the plug-ins.
package org.bukkit;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent.Result;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final List<Listener> listeners = new ArrayList<>();

    public Server getPluginManager() {
        return this;
    }

    public Server getConsoleSender() {
        return this;
    }

    /**
     * The plug-in argument is ignored here, whereas Bukkit files each listener under its plug-in.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    public void sendMessage(String message) {
        System.out.println(message);
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        List<JavaPlugin> plugins = new ArrayList<>();
        for (File jar : new File(args[0]).listFiles((folder, name) -> name.endsWith(".jar"))) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
            Map<String, String> description = new Yaml().load(loader.findResource("plugin.yml").openStream());
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.get("main")).getDeclaredConstructor().newInstance();
            plugin.init(server, new File(args[0], description.get("name")));
            plugin.onEnable();
            plugins.add(plugin);
        }
        for (String ip : Arrays.copyOfRange(args, 1, args.length)) {
            AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(InetAddress.getByName(ip));
            for (Listener listener : server.listeners) {
                for (Method method : listener.getClass().getMethods()) {
                    // Handlers run in the order getMethods yields and are matched only by their
                    // first parameter, whereas Bukkit orders them by EventPriority.
                    if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0] == AsyncPlayerPreLoginEvent.class) {
                        try {
                            method.invoke(listener, event);
                        } catch (InvocationTargetException e) {
                            e.getCause().printStackTrace();
                        }
                    }
                }
            }
            Result result = event.getLoginResult();
            System.out.println(ip + (result == Result.ALLOWED ? " let in" : " " + result + ": " + event.getKickMessage()));
        }
        for (JavaPlugin plugin : plugins) {
            plugin.onDisable();
        }
    }
}
