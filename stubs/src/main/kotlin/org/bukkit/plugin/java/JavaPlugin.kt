// Stand-in for the Bukkit API: the base class of a plugin, set up by the server that loads it.
package org.bukkit.plugin.java

import org.bukkit.Server
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginDescriptionFile
import java.io.File
import java.util.logging.Logger

abstract class JavaPlugin : Plugin {
    override lateinit var server: Server
    override lateinit var description: PluginDescriptionFile
    override lateinit var dataFolder: File
    override lateinit var logger: Logger
    override var isEnabled = false
    override val name get() = description.name
    /** config.yml of the data folder, read on first use. */
    val config by lazy { YamlConfiguration.loadConfiguration(File(dataFolder, "config.yml")) }

    override fun onEnable() {}
    override fun onDisable() {}

    fun saveDefaultConfig() = saveResource("config.yml", false)

    /** Copies a file of the plugin jar into the data folder; an existing one stays unless replace. */
    fun saveResource(path: String, replace: Boolean) {
        val file = File(dataFolder, path)
        if (file.exists() && !replace) return
        file.parentFile.mkdirs()
        javaClass.classLoader.getResourceAsStream(path)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
    }
}
