// Stand-in for the Bukkit API (no registry here serves it): only the members the plug-in and the stand-in server call.
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    boolean isPrimaryThread();
}
