// Stand-in for the Bukkit API (no Minecraft server or Bukkit API is served here): the members
// that the plugin, adventure-platform-bukkit and bStats call, handed on to the running server.
package org.bukkit

import org.bukkit.command.ConsoleCommandSender
import org.bukkit.command.PluginCommand
import org.bukkit.entity.Player
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.ServicesManager
import org.bukkit.scheduler.BukkitScheduler
import java.util.UUID
import java.util.logging.Logger

object Bukkit {
    @JvmStatic lateinit var server: Server
    @JvmStatic fun getOnlinePlayers() = server.onlinePlayers
    @JvmStatic fun getOfflinePlayer(id: UUID) = server.getOfflinePlayer(id)
    @JvmStatic fun getScheduler() = server.scheduler
    @JvmStatic fun getLogger() = server.logger
    @JvmStatic fun getName() = server.name
    @JvmStatic fun getVersion() = server.version
    @JvmStatic fun getOnlineMode() = server.onlineMode
}

interface Server {
    val name: String
    val version: String
    val onlineMode: Boolean
    val logger: Logger
    val onlinePlayers: Collection<Player>
    val consoleSender: ConsoleCommandSender
    val pluginManager: PluginManager
    val servicesManager: ServicesManager
    val scheduler: BukkitScheduler
    fun getPluginCommand(name: String): PluginCommand?
    fun getOfflinePlayer(id: UUID): OfflinePlayer
}

interface OfflinePlayer {
    val name: String?
    val uniqueId: UUID
    /** The online player, or null once they have quit. */
    val player: Player?
}

/** The sounds that sounds.yml names. */
enum class Sound {
    ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_VILLAGER_NO, UI_TOAST_CHALLENGE_COMPLETE,
    ENTITY_PLAYER_LEVELUP, BLOCK_NOTE_BLOCK_PLING, BLOCK_NOTE_BLOCK_BASS
}

/** Holds no materials: adventure looks names up in it to tell the game version. */
enum class Material
