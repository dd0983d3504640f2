// Stand-in for a Minecraft server (none is served here): it loads plugin jars from ./plugins,
// registers an in-memory Vault economy, runs 20 ticks a second on its main thread (asynchronous
// tasks on threads of their own) and takes typed console lines on standard input. It prints what
// players get as "[NAME] text".
package standin

import net.milkbowl.vault.economy.Economy
import net.milkbowl.vault.economy.EconomyResponse
import org.bukkit.Bukkit
import org.bukkit.OfflinePlayer
import org.bukkit.Server
import org.bukkit.Sound
import org.bukkit.command.CommandSender
import org.bukkit.command.ConsoleCommandSender
import org.bukkit.command.PluginCommand
import org.bukkit.command.TabCompleter
import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.plugin.EventExecutor
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginDescriptionFile
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.RegisteredServiceProvider
import org.bukkit.plugin.ServicesManager
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler
import org.bukkit.scheduler.BukkitTask
import org.yaml.snakeyaml.Yaml
import java.io.File
import java.net.URL
import java.net.URLClassLoader
import java.util.Locale
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/** Chat colour codes are dropped, as a console shows them. */
fun plain(text: String) = text.replace(Regex("§."), "")

class StandInServer(val folder: File, val out: (String) -> Unit = ::println) : Server, PluginManager, ServicesManager, BukkitScheduler {
    override val name = "StandIn"
    override val version = "1.0"
    override val onlineMode = false
    override val logger = logger("")
    override val onlinePlayers = ArrayList<Player>()
    override val pluginManager get() = this
    override val servicesManager get() = this
    override val scheduler get() = this
    override val consoleSender = object : ConsoleCommandSender {
        override val name = "CONSOLE"
        override val isOp = true
        override fun sendMessage(message: String) = out(plain(message))
    }
    val economy = MemoryEconomy()
    val services = mutableMapOf<Class<*>, Any>(Economy::class.java to economy)
    val players = HashMap<UUID, StandInPlayer>()
    val plugins = ArrayList<JavaPlugin>()
    val commands = HashMap<String, PluginCommand>()
    private val handlers = ArrayList<Registration>()
    private val tasks = ArrayList<Task>()
    private var currentTick = 0L

    private class Registration(val event: Class<out Event>, val priority: EventPriority, val listener: Listener, val executor: EventExecutor, val plugin: Plugin)
    private class Task(val plugin: Plugin, val task: Runnable, var due: Long, val period: Long) : BukkitTask

    // Each new server replaces the Bukkit server reference, while Bukkit's setServer throws once a
    // server is set.
    init { Bukkit.server = this }

    fun logger(prefix: String): Logger = Logger.getAnonymousLogger().apply {
        useParentHandlers = false
        addHandler(object : Handler() {
            override fun publish(record: LogRecord) =
                out("${record.level}: $prefix${record.message}" + (record.thrown?.let { "\n" + it.stackTraceToString() } ?: ""))
            override fun flush() {}
            override fun close() {}
        })
    }

    /** Loads a plugin from its jar (or class path) in a class loader of its own, as described by its plugin.yml. */
    fun load(urls: Array<URL>): JavaPlugin {
        val loader = PluginClassLoader(urls)
        val yml = loader.findResource("plugin.yml").openStream().use { Yaml().load<Map<String, Any?>>(it) }
        val description = PluginDescriptionFile(yml["name"].toString(), yml["version"].toString(), yml["main"].toString())
        val plugin = loader.loadClass(description.main).getDeclaredConstructor().newInstance() as JavaPlugin
        plugin.server = this
        plugin.description = description
        plugin.dataFolder = File(folder, "plugins/${description.name}")
        plugin.logger = logger("[${description.name}] ")
        (yml["commands"] as? Map<*, *>)?.forEach { (command, options) ->
            commands[command.toString()] = PluginCommand(command.toString(), (options as? Map<*, *>)?.get("usage")?.toString(), plugin)
        }
        plugins += plugin
        return plugin
    }

    // Exceptions from onEnable reach the caller here; Bukkit's plugin manager catches and logs
    // them instead.
    fun enable(plugin: JavaPlugin) {
        plugin.isEnabled = true
        plugin.onEnable()
    }

    override fun disablePlugin(plugin: Plugin) {
        if (!plugin.isEnabled) return
        (plugin as JavaPlugin).isEnabled = false
        plugin.onDisable()
        handlers.removeIf { it.plugin == plugin }
        synchronized(tasks) { tasks.removeIf { it.plugin == plugin } }
    }

    override fun getPluginCommand(name: String) = commands[name]

    override fun getOfflinePlayer(id: UUID): OfflinePlayer = players[id] ?: StandInPlayer(this, "", id)

    /** Players are known by name, with the same UUID each time, as in offline mode. */
    fun player(name: String) = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray()).let { id ->
        players.getOrPut(id) { StandInPlayer(this, name, id) }
    }

    override fun registerEvents(listener: Listener, plugin: Plugin) {
        // Only public methods are searched, and the parameter is not checked; Bukkit also
        // registers declared non-public handlers.
        for (method in listener.javaClass.methods) {
            val handler = method.getAnnotation(EventHandler::class.java) ?: continue
            @Suppress("UNCHECKED_CAST")
            registerEvent(method.parameterTypes[0] as Class<out Event>, listener, handler.priority, { l, e -> method.invoke(l, e) }, plugin, false)
        }
    }

    // ignoreCancelled is ignored in this stub.
    override fun registerEvent(event: Class<out Event>, listener: Listener, priority: EventPriority, executor: EventExecutor, plugin: Plugin, ignoreCancelled: Boolean) {
        handlers += Registration(event, priority, listener, executor, plugin)
    }

    /** Calls the handlers of the event in priority order. */
    fun callEvent(event: Event) =
        handlers.filter { it.event.isInstance(event) }.sortedBy { it.priority }.forEach { it.executor.execute(it.listener, event) }

    override fun <T> getRegistration(service: Class<T>) = services[service]?.let { RegisteredServiceProvider(service.cast(it)) }

    override fun runTaskTimer(plugin: Plugin, task: Runnable, delay: Long, period: Long): BukkitTask =
        synchronized(tasks) { Task(plugin, task, currentTick + delay, period).also { tasks += it } }

    override fun runTaskTimerAsynchronously(plugin: Plugin, task: Runnable, delay: Long, period: Long) =
        runTaskTimer(plugin, { thread { task.run() } }, delay, period)

    override fun runTask(plugin: Plugin, task: Runnable) = runTaskTimer(plugin, task, 0, -1)

    /** Advances the server by the ticks, running each task that falls due. */
    fun tick(ticks: Long = 1) = repeat(ticks.toInt()) {
        currentTick++
        val due = synchronized(tasks) {
            tasks.filter { it.due <= currentTick }.onEach { if (it.period < 0) tasks -= it else it.due += it.period }
        }
        due.forEach { it.task.run() }
    }

    /** Runs one typed console line. */
    fun console(line: String) {
        val words = line.split(" ")
        when {
            line.startsWith("/") -> dispatch(consoleSender, line)
            words[0].endsWith(":") -> dispatch(player(words[0].dropLast(1)), line.substringAfter(": "))
            words[0] == "join" -> player(words[1]).let {
                it.isOp = "op" in words
                it.locale = words.drop(2).firstOrNull { word -> word != "op" } ?: "en_us"
                onlinePlayers += it
                callEvent(PlayerJoinEvent(it))
            }
            words[0] == "quit" -> player(words[1]).let {
                callEvent(PlayerQuitEvent(it))
                onlinePlayers -= it
            }
            words[0] == "money" && words.size > 2 -> economy.balances[player(words[1]).uniqueId] = words[2].toDouble()
            words[0] == "money" -> out("${words[1]} has ${economy.format(economy.getBalance(player(words[1])))}")
            words[0] == "tab" -> line.split(" ", limit = 3)[2].removePrefix("/").split(" ").let { args ->
                val command = commands.getValue(args[0])
                // With no completer this prints null, where Bukkit falls back to completing player
                // names.
                out((command.tabCompleter ?: command.executor as? TabCompleter)?.onTabComplete(player(words[1]), command, args[0], args.drop(1).toTypedArray()).toString())
            }
            words[0] == "stop" -> plugins.forEach(::disablePlugin)
            else -> out("Unknown console command: $line")
        }
    }

    /** Runs a command as the sender; when its executor returns false, the sender gets the usage. */
    fun dispatch(sender: CommandSender, line: String) {
        val args = line.removePrefix("/").split(" ")
        val command = commands[args[0]] ?: return sender.sendMessage("Unknown command. Type \"/help\" for help.")
        // A command with no executor gets only its usage here, while Bukkit's PluginCommand falls
        // back to its plugin as executor.
        if (command.executor?.onCommand(sender, command, args[0], args.drop(1).toTypedArray()) != true)
            command.usage?.replace("<command>", args[0])?.lines()?.forEach(sender::sendMessage)
    }
}

class StandInPlayer(val server: StandInServer, override val name: String, override val uniqueId: UUID) : Player {
    override var isOp = false
    override var locale = "en_us"
    override val player get() = takeIf { it in server.onlinePlayers }
    override fun sendMessage(message: String) = server.out("[$name] ${plain(message)}")
    override fun playSound(entity: Entity, sound: Sound, volume: Float, pitch: Float) = server.out("[$name] sound $sound $volume $pitch")
}

/** Vault's economy as a server's economy plugin provides it: balances by player, in memory. */
class MemoryEconomy : Economy {
    val balances = HashMap<UUID, Double>()
    override fun format(amount: Double) = String.format(Locale.ROOT, "%.2f", amount)
    override fun getBalance(player: OfflinePlayer) = balances[player.uniqueId] ?: 0.0

    /** Fails, leaving the balance, when the amount is more than the balance. */
    override fun withdrawPlayer(player: OfflinePlayer, amount: Double): EconomyResponse {
        val success = amount <= getBalance(player)
        if (success) balances[player.uniqueId] = getBalance(player) - amount
        return EconomyResponse(getBalance(player), success)
    }

    override fun depositPlayer(player: OfflinePlayer, amount: Double): EconomyResponse {
        balances[player.uniqueId] = getBalance(player) + amount
        return EconomyResponse(getBalance(player), true)
    }
}

/**
 * Loads the plugin's own classes, and the libraries it carries, before its parent's, so that each
 * load has its own copy; the server's API and the libraries that a server ships come from the parent.
 */
class PluginClassLoader(urls: Array<URL>) : URLClassLoader(urls, StandInServer::class.java.classLoader) {
    private val shared = listOf("org.bukkit.", "net.milkbowl.", "standin.", "com.google.gson.", "org.sqlite.", "org.yaml.")

    override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
        if (shared.any(name::startsWith)) return super.loadClass(name, resolve)
        findLoadedClass(name) ?: try { findClass(name) } catch (_: ClassNotFoundException) { super.loadClass(name, resolve) }
    }
}

fun main() {
    val server = StandInServer(File("."))
    File("plugins").listFiles { file -> file.name.endsWith(".jar") }?.forEach { jar ->
        val plugin = server.load(arrayOf(jar.toURI().toURL()))
        try { server.enable(plugin) } catch (e: Throwable) {
            server.logger.log(Level.SEVERE, "Error occurred while enabling ${plugin.name}", e)
            server.disablePlugin(plugin)
        }
    }
    val lines = LinkedBlockingQueue<String>()
    thread(isDaemon = true) {
        generateSequence(::readLine).forEach(lines::put)
        lines.put("stop")
    }
    var nextTick = System.nanoTime()
    while (true) {
        val line = lines.poll(nextTick - System.nanoTime(), TimeUnit.NANOSECONDS)
        try {
            if (line != null) server.console(line)
            if (line == "stop") break
            if (System.nanoTime() >= nextTick) {
                nextTick += 50_000_000
                server.tick()
            }
        } catch (e: Throwable) {
            server.logger.log(Level.SEVERE, "Error while running \"${line ?: "a task"}\"", e)
        }
    }
    exitProcess(0)
}
