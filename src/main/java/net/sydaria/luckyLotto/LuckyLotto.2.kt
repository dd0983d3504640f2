package net.sydaria.luckyLotto

import com.google.gson.Gson
import net.kyori.adventure.platform.bukkit.BukkitAudiences
import net.kyori.adventure.text.minimessage.MiniMessage
import net.milkbowl.vault.economy.Economy
import java.time.Instant
import java.util.UUID
import java.util.logging.Logger

/**
 * Each lateinit value must be assigned before its first read, or that read throws
 * UninitializedPropertyAccessException.
 */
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
 * A plain ArrayList with no synchronization of its own.
 */
val currentLottoState = ArrayList<Pair<UUID, Pair<Int, Int>>>()
/**
 * Stores the time in which the lottery was last drawn(at the time of loading this class)
 * */
var lastDrawTime = Instant.now().epochSecond
