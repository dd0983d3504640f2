/*
 * Holds the plugin's shared top-level state and its startup sequence. onEnable sets the lateinit
 * globals and disables the plugin when no Vault economy is registered. It then registers the
 * commands and the join listener, reads config.yml into Config and copies the bundled resources.
 * Next it rebuilds the running draw's ticket ranges from the SQLite table, and last it schedules
 * the repeating draw and update check. Other classes read these globals directly, so the lateinit
 * values are set only once onEnable has assigned them.
 */
package net.sydaria.luckyLotto

import com.google.gson.Gson
import net.kyori.adventure.platform.bukkit.BukkitAudiences
import net.kyori.adventure.text.minimessage.MiniMessage
import net.milkbowl.vault.economy.Economy
import org.bstats.bukkit.Metrics
import org.bukkit.plugin.java.JavaPlugin
import java.sql.DriverManager
import java.time.Instant
import java.util.UUID
import java.util.logging.Logger

lateinit var config: Config
lateinit var version: String
lateinit var audiences: BukkitAudiences
lateinit var economy: Economy
lateinit var dataFolderPath: String
lateinit var logger: Logger
lateinit var databaseUrl: String
val gson: Gson = Gson()
val miniMessage: MiniMessage = MiniMessage.miniMessage()
/**
 * Entries stay in ascending, back-to-back ranges; both the rebuild in onEnable and the draw rely
 * on the last entry holding the highest ticket number.
 */
val currentLottoState = ArrayList<Pair<UUID, Pair<Int, Int>>>()
/**
 * Stores the time in which the lottery was last drawn(at the time of loading this class)
 * */
var lastDrawTime = Instant.now().epochSecond

class LuckyLotto : JavaPlugin() {
    override fun onEnable() {
        databaseUrl = "jdbc:sqlite:${this.dataFolder.absolutePath}/luckylotto.db"
        version = this.description.version
        audiences = BukkitAudiences.create(this)
        dataFolderPath = this.dataFolder.absolutePath
        net.sydaria.luckyLotto.logger = this.logger
        // bStats plugin id
        Metrics(this, 0)
        // Returning here leaves the commands, listeners and timers unregistered.
        if (!setupEconomy()) {
            logger.severe("Vault economy cannot be found! Disabling...")
            server.pluginManager.disablePlugin(this)
            return
        }

        CommandHandler().also {
            server.getPluginCommand("lottery")?.setExecutor(it)
            server.getPluginCommand("lotto")?.setExecutor(it)
            server.getPluginCommand("luckylotto")?.setExecutor(it)
            server.getPluginCommand("lottery")?.tabCompleter = it
            server.getPluginCommand("lotto")?.tabCompleter = it
        }
        server.pluginManager.registerEvents(Listener(), this)

        // config.yml is written only if absent, and this happens before its values are read.
        this.saveDefaultConfig()
        net.sydaria.luckyLotto.config = Config(
            this.config.getDouble("multiplier"),
            this.config.getDouble("ticketprice"),
            this.config.getString("preferred-language") ?: "en_us",
            this.config.getInt("lotto-delay"),
            this.config.getDouble("announcement-threshold")
        )

        saveResource("lang/en_us.yml", false)
        saveResource("sounds.yml", false)
        // Passing false keeps any existing database, so stored tickets and stats carry over across
        // restarts.
        saveResource("luckylotto.db", false)


        // Rebuild the ticket number ranges of the running draw from the stored ticket counts
        DriverManager.getConnection(databaseUrl).use { c ->
            c.prepareStatement("SELECT UUID, CurrentTickets FROM data WHERE CurrentTickets > 0").use { s ->
                val r = s.executeQuery()
                while (r.next()) {
                    // Each row's range continues from the previous one. With counts 3 then 2, the
                    // ranges become 0..2 (from -1 + 1 to -1 + 3) and 3..4.
                    val previousHighestRange = currentLottoState.lastOrNull()?.second?.second ?: -1
                    currentLottoState.add(
                        Pair(
                            UUID.fromString(
                                r.getString(1)
                            ),
                            Pair(previousHighestRange+1, previousHighestRange+r.getInt(2))
                        )
                    )

                }
            }
        }


        // Delay and period are lottoDelay minutes at 20 ticks per second, so 30 gives 36000 ticks.
        LottoDraw().runTaskTimer(this, net.sydaria.luckyLotto.config.lottoDelay * 1200L, net.sydaria.luckyLotto.config.lottoDelay * 1200L)
        // The first check runs after one hour (72000 ticks), then every two hours, off the main thread.
        Listener().runTaskTimerAsynchronously(this, 72000, 144000)
        logger.info("LuckyLotto v$version Enabled!")
    }

    override fun onDisable() {
        logger.info("LuckyLotto v$version Disabled. Goodbye!")
    }

    fun setupEconomy(): Boolean {
        val rsp = server.servicesManager.getRegistration(Economy::class.java) ?: return false
        economy = rsp.provider
        return true
    }
}
