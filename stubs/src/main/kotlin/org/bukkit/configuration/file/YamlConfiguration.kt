// Stand-in for the Bukkit API: YAML files read and written with SnakeYAML.
package org.bukkit.configuration.file

import org.bukkit.configuration.ConfigurationSection
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml
import java.io.File

class YamlConfiguration(values: MutableMap<String, Any?>) : ConfigurationSection(values) {
    private val options = YamlConfigurationOptions()

    fun options() = options

    fun save(file: File) {
        // Defaults go in under the whole dotted path as one key, where Bukkit nests them by
        // section.
        if (options.copyDefaults) defaults.forEach { (path, value) -> values.putIfAbsent(path, value) }
        val header = options.header?.lines()?.joinToString("") { "# $it\n" }.orEmpty()
        file.parentFile.mkdirs()
        file.writeText(header + Yaml(DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK }).dump(values))
    }

    companion object {
        /** An empty configuration when the file does not exist. */
        @JvmStatic
        fun loadConfiguration(file: File) =
            YamlConfiguration(if (file.exists()) file.reader().use { Yaml().load(it) } ?: LinkedHashMap() else LinkedHashMap())
    }
}

class YamlConfigurationOptions {
    internal var header: String? = null
    internal var copyDefaults = false
    fun header(header: String) = apply { this.header = header }
    fun copyDefaults(copyDefaults: Boolean) = apply { this.copyDefaults = copyDefaults }
}
