// Stand-in for the Bukkit API: a section of a YAML configuration, with dotted paths.
package org.bukkit.configuration

open class ConfigurationSection(val values: MutableMap<String, Any?>) {
    protected val defaults = LinkedHashMap<String, Any?>()

    fun get(path: String): Any? =
        path.split('.').fold<String, Any?>(values) { section, key -> (section as? Map<*, *>)?.get(key) } ?: defaults[path]

    /**
     * True for a path only a default holds, where Bukkit's isSet gives false.
     */
    fun isSet(path: String) = get(path) != null
    fun getString(path: String) = get(path)?.toString()
    fun getDouble(path: String) = (get(path) as? Number)?.toDouble() ?: 0.0
    fun getInt(path: String) = (get(path) as? Number)?.toInt() ?: 0
    fun getBoolean(path: String, def: Boolean) = get(path) as? Boolean ?: def
    @Suppress("UNCHECKED_CAST")
    fun getConfigurationSection(path: String) = (get(path) as? MutableMap<String, Any?>)?.let(::ConfigurationSection)
    fun addDefault(path: String, value: Any?) { defaults[path] = value }
}
