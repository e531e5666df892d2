// Stand-in for the Bukkit API (no registry here serves it): only the members the plug-in and the stand-in server call.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
