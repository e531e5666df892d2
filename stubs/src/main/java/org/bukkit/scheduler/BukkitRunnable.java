// Stand-in for the Bukkit API (no registry here serves it): only the members the plug-in and the stand-in server call.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    public BukkitTask runTask(Plugin plugin) {
        return plugin.getServer().getScheduler().runTask(plugin, this);
    }

    public BukkitTask runTaskLater(Plugin plugin, long delay) {
        return plugin.getServer().getScheduler().runTaskLater(plugin, this, delay);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin) {
        return plugin.getServer().getScheduler().runTaskAsynchronously(plugin, this);
    }
}
