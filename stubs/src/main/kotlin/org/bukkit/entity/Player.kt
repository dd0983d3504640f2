// Stand-in for the Bukkit API: the entity types that are called.
package org.bukkit.entity

import org.bukkit.OfflinePlayer
import org.bukkit.Sound
import org.bukkit.command.CommandSender

interface Entity

interface Player : Entity, CommandSender, OfflinePlayer {
    override val name: String
    /** The client's language, such as en_us. */
    val locale: String
    fun playSound(entity: Entity, sound: Sound, volume: Float, pitch: Float)
}
