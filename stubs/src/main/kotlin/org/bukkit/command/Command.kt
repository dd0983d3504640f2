// Stand-in for the Bukkit API: commands and their senders.
package org.bukkit.command

import org.bukkit.plugin.Plugin

interface CommandSender {
    val name: String
    val isOp: Boolean
    fun sendMessage(message: String)
}

interface ConsoleCommandSender : CommandSender

interface CommandExecutor {
    fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean
}

interface TabCompleter {
    fun onTabComplete(sender: CommandSender, command: Command, label: String, args: Array<out String>?): List<String>?
}

open class Command(val name: String)

/** A command that plugin.yml declares, with its usage message. */
class PluginCommand(name: String, val usage: String?, val plugin: Plugin) : Command(name) {
    var executor: CommandExecutor? = null
        private set
    var tabCompleter: TabCompleter? = null
    fun setExecutor(executor: CommandExecutor?) { this.executor = executor }
}
