// Stand-in for the Bukkit API: plugins, the plugin manager and the services manager.
package org.bukkit.plugin

import org.bukkit.Server
import org.bukkit.event.Event
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import java.io.File
import java.util.logging.Logger

interface Plugin {
    val name: String
    val description: PluginDescriptionFile
    val dataFolder: File
    val logger: Logger
    val server: Server
    val isEnabled: Boolean
    fun onEnable()
    fun onDisable()
}

/** What plugin.yml says of a plugin. */
class PluginDescriptionFile(val name: String, val version: String, val main: String)

fun interface EventExecutor {
    fun execute(listener: Listener, event: Event)
}

interface PluginManager {
    fun registerEvents(listener: Listener, plugin: Plugin)
    fun registerEvent(event: Class<out Event>, listener: Listener, priority: EventPriority, executor: EventExecutor, plugin: Plugin, ignoreCancelled: Boolean)
    fun disablePlugin(plugin: Plugin)
}

/**
 * Keeps only the provider, unlike Bukkit, whose class also records the service, its priority and
 * the registering plugin.
 */
class RegisteredServiceProvider<T>(val provider: T)

interface ServicesManager {
    fun <T> getRegistration(service: Class<T>): RegisteredServiceProvider<T>?
}
