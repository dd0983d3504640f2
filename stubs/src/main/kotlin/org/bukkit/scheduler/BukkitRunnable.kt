// Stand-in for the Bukkit API: the scheduler, whose tasks run on the server's main thread, or on
// threads of their own when asynchronous.
package org.bukkit.scheduler

import org.bukkit.Bukkit
import org.bukkit.plugin.Plugin

interface BukkitTask

interface BukkitScheduler {
    /** Runs the task after delay ticks, then every period ticks. */
    fun runTaskTimer(plugin: Plugin, task: Runnable, delay: Long, period: Long): BukkitTask
    /** As runTaskTimer, but each run takes a thread of its own. */
    fun runTaskTimerAsynchronously(plugin: Plugin, task: Runnable, delay: Long, period: Long): BukkitTask
    /** Runs the task once, on the next tick. */
    fun runTask(plugin: Plugin, task: Runnable): BukkitTask
}

abstract class BukkitRunnable : Runnable {
    fun runTaskTimer(plugin: Plugin, delay: Long, period: Long) = Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period)
    fun runTaskTimerAsynchronously(plugin: Plugin, delay: Long, period: Long) = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this, delay, period)
}
