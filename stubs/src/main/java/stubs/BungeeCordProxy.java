// Stand-in for a BungeeCord proxy: enables the plug-ins in the folder given through the real
// bungeecord-api, sends a pre-login for each address given and prints what became of it, then
// disables the plug-ins.
package stubs;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.logging.Logger;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

public class BungeeCordProxy {
    public static void main(String[] args) {
        File plugins = new File(args[0]);
        ProxyServer proxy = mock(ProxyServer.class);
        when(proxy.getLogger()).thenReturn(Logger.getLogger("BungeeCord"));
        when(proxy.getPluginsFolder()).thenReturn(plugins);
        PluginManager pluginManager = new PluginManager(proxy);
        when(proxy.getPluginManager()).thenReturn(pluginManager);
        ProxyServer.setInstance(proxy);
        pluginManager.detectPlugins(plugins);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
        for (String ip : Arrays.copyOfRange(args, 1, args.length)) {
            PendingConnection connection = mock(PendingConnection.class);
            when(connection.getAddress()).thenReturn(new InetSocketAddress(ip, 25565));
            StringBuilder reason = new StringBuilder();
            doAnswer(call -> reason.append(call.getArgument(0, BaseComponent.class).toPlainText())).when(connection).disconnect(any(BaseComponent.class));
            // The done-callback is empty and the result is read as soon as callEvent returns,
            // whereas BungeeCord goes on with the login only once that callback runs, so a
            // disconnect made later is not seen here.
            pluginManager.callEvent(new PreLoginEvent(connection, (event, error) -> { }));
            System.out.println(ip + (reason.length() == 0 ? " let in" : " disconnected: " + reason));
        }
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
        }
    }
}
