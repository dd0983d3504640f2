/*
 * Turns a message key into an Adventure Component by looking it up in a YAML file in the plugin's
 * lang folder, filling in numbered placeholders and parsing the result with MiniMessage. A
 * player's client locale is used when a matching file exists; otherwise the configured preferred
 * language is used.
 */
package net.sydaria.luckyLotto

import net.kyori.adventure.text.Component
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import java.io.File

class Localization {
    companion object {
        private val langFolder = File(dataFolderPath, "lang")

        fun resolveTag(tag: String, placeholders: Map<Int, String> = emptyMap()) =
            resolveTag(config.preferredLanguage, tag, placeholders)

        fun resolveTag(forWhom: Player, tag: String, placeholders: Map<Int, String> = emptyMap()) =
            resolveTag(if (langFolder.list().contains("${forWhom.locale}.yml")) forWhom.locale else config.preferredLanguage, tag ,placeholders)

        private fun resolveTag(locale : String, tag: String, placeholders: Map<Int, String> = emptyMap(),): Component {
            if (!langFolder.list().contains("$locale.yml")) throw IllegalArgumentException(
                "You set your preferred language to $locale in config.yml, " +
                "but lang/$locale.yml does not exist! The reference cannot " +
                "be resolved."
            )

            // The file is read from disk again on every call rather than cached.
            val langConfig = YamlConfiguration.loadConfiguration(File(dataFolderPath, "lang/$locale.yml"))
            var message = "${langConfig.getString(tag)}"

            // An entry keyed 2 replaces every {2} in the text, and this happens before the
            // MiniMessage parsing.
            for(placeholder in placeholders.entries) message = message.replace("{${placeholder.key}}", placeholder.value)
            return miniMessage.deserialize(message)
        }
    }
}
