// Stand-in for Spigot's ChatColor: the colours the plug-in uses, each the code of BungeeCord's
// colour of the same name, which also translates the & codes.
package org.bukkit;

public enum ChatColor {
    AQUA, GOLD, GREEN, YELLOW, RED;

    @Override
    public String toString() {
        return net.md_5.bungee.api.ChatColor.valueOf(name()).toString();
    }

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        return net.md_5.bungee.api.ChatColor.translateAlternateColorCodes(altColorChar, textToTranslate);
    }
}
