package net.sydaria.luckyLotto

import com.google.gson.JsonParser
import org.bukkit.Bukkit
import org.bukkit.event.EventHandler
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.scheduler.BukkitRunnable
import java.net.HttpURLConnection
import java.net.URI
import java.sql.DriverManager
import kotlin.concurrent.thread

/**
 * Serves both as the join listener and as the periodic update check scheduled from onEnable.
 */
class Listener : BukkitRunnable(), org.bukkit.event.Listener {
    @EventHandler
    fun onPlayerJoin(e: PlayerJoinEvent) {
        // The request runs on a thread of its own, so a slow host does not hold up the server.
        if (e.player.isOp) thread { if (isUpdateAvailable()) audiences.player(e.player).sendMessage(Localization.resolveTag(e.player, "new-version")) }
        // Every joining player gets a zeroed stats row. INSERT OR IGNORE leaves an existing row as
        // it is, so rejoining keeps the totals.
        DriverManager.getConnection(databaseUrl).use { c ->
            c.prepareStatement("INSERT OR IGNORE INTO data (UUID, MoneyWon, MoneySpent, CurrentTickets, TicketsBought) VALUES (?, 0, 0, 0, 0)").use { s ->
                s.setString(1, e.player.uniqueId.toString())
                s.executeUpdate()
            }
        }
    }

    fun isUpdateAvailable() : Boolean {
        try {
            val con = URI.create("https://api.github.com/repos/lotto-dev/luckylotto/releases").toURL().openConnection() as HttpURLConnection
            con.requestMethod = "GET"
            con.connectTimeout = 10000
            con.readTimeout = 10000
            con.connect()
            assert(con.responseCode == 200)

            var latestVersion = version

            // Releases are listed newest first, so only the first one's tag is read.
            gson.newJsonReader(con.inputStream.bufferedReader()).run {
                beginArray()
                if (hasNext()) latestVersion = JsonParser.parseReader(this).asJsonObject["tag_name"].asString.removePrefix("v")
                close()
            }
            // A newest release other than this build's version means a newer one exists
            return latestVersion != version
        }
        catch (_: Exception) { audiences.console().sendMessage(Localization.resolveTag("no-internet")) }
        // Any failure in the request or the parsing reports no update.
        return false
    }

    override fun run() {
        if (isUpdateAvailable()) for (p in Bukkit.getOnlinePlayers()) if (p.isOp) audiences.player(p).sendMessage(Localization.resolveTag(p, "new-version"))
    }
}
