/*
 * Reads sounds.yml from dataFolderPath and turns six named sections into preset sounds when the
 * companion is first used, plus an extension that plays a preset to a player at their own
 * location. If any section fails to load, companion initialization fails.
 */
package net.sydaria.luckyLotto

import org.bukkit.Sound
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import java.io.File

class Sounds(val sound: Sound, val volume: Float, val pitch: Float) {
  companion object {
      val soundsConfig = YamlConfiguration.loadConfiguration(File(dataFolderPath, "sounds.yml"))
      val success: Sounds
      val failure: Sounds
      val youWon: Sounds
      val winnerAnnouncement: Sounds
      val purchaseAnnouncement: Sounds
      val noOneJoined: Sounds

      /**
       * Runs after soundsConfig is set only because it comes later in the text; moving it above
       * that property would make getSound read a null config.
       */
      init {
          success = getSound("success")
          failure = getSound("failure")
          youWon = getSound("you-won")
          winnerAnnouncement = getSound("winner-announcement")
          purchaseAnnouncement = getSound("purchase-announcement")
          noOneJoined = getSound("no-one-joined")
      }

      fun Player.playSound(sound: Sounds) =
          this.playSound(this, sound.sound, sound.volume, sound.pitch)

      fun getSound(name: String) : Sounds =
          try {
              val section = soundsConfig.getConfigurationSection(name)!!
              Sounds(
                  Class
                  .forName("org.bukkit.Sound")
                  .getDeclaredField(section.getString("sound")!!)
                  .get(null) as Sound,
                  section.getDouble("volume").toFloat(),
                  section.getDouble("pitch").toFloat())
          } catch (_: Exception) {
              // The original cause is dropped, so the message names only the key, such as
              // "you-won".
              throw IllegalArgumentException("Cannot find the sound specified for $name in sounds.yml!")
          }
  }
}
