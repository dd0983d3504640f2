/*
 * Runs one lottery draw each time the scheduler fires. It reads the shared currentLottoState list,
 * in which each entry pairs a player UUID with an inclusive range of ticket numbers. It draws a
 * number, picks the entry whose range holds that number, and pays the pot to that player through
 * the economy. It then records the win and announces it. Last, it resets both the in-memory list
 * and every stored CurrentTickets count.
 */
package net.sydaria.luckyLotto

import net.sydaria.luckyLotto.Sounds.Companion.playSound
import org.bukkit.Bukkit
import org.bukkit.OfflinePlayer
import org.bukkit.scheduler.BukkitRunnable
import java.sql.DriverManager
import java.time.Instant
import java.util.UUID
import kotlin.math.roundToInt
import kotlin.random.Random

class LottoDraw : BukkitRunnable() {
    override fun run() {
        lastDrawTime = Instant.now().epochSecond
        if (currentLottoState.isEmpty()) {
            for (player in Bukkit.getOnlinePlayers()) {
                audiences.player(player).sendMessage(Localization.resolveTag(player, "no-one-joined"))
                player.playSound(Sounds.noOneJoined)
            }
            return
        }

        // Ranges start at 0 and have no gaps, so the last upper bound is the highest ticket
        // number. With ranges 0..2 and 3..4 it is 4, and nextInt(5) draws a number from 0 to 4.
        val totalRange = currentLottoState.last().second.second
        val winningNumber = Random.nextInt(totalRange + 1)
        var winner: OfflinePlayer? = null
        val playerUUIDs = mutableSetOf<UUID>()

        for (entry in currentLottoState) {
            playerUUIDs.add(entry.first)
            if (winner == null && winningNumber in entry.second.first..entry.second.second) winner = Bukkit.getOfflinePlayer(entry.first)
        }

        // The pot is ticket price times multiplier times the ticket count, for example 10 × 0.9 ×
        // 5 tickets = 45.
        val amountWon = (config.ticketprice * config.multiplier) * (totalRange + 1)
        val amountWonFormatted = economy.format(amountWon)
        val winnerName = winner!!.name
        economy.depositPlayer(winner, amountWon)

        DriverManager.getConnection(databaseUrl).use { c ->
            c.prepareStatement("UPDATE data SET MoneyWon = MoneyWon + ? WHERE UUID = ?").use { s ->
                s.setDouble(1, amountWon)
                s.setString(2, winner.uniqueId.toString())
                s.executeUpdate()
            }


            c.prepareStatement("SELECT CurrentTickets FROM data WHERE UUID = ?").use { s ->
                s.setString(1, winner.uniqueId.toString())
                val r = s.executeQuery()
                r.next()
                val winnerNumberTickets = r.getInt(1)

                // Index 6 is the winner's chance in percent with two decimals. For 3 of 5 tickets,
                // 0.6 × 10000 = 6000 is rounded and divided by 100, giving 60.0.
                val placeholders = mapOf(
                    0 to winnerName.toString(),
                    1 to amountWonFormatted,
                    2 to playerUUIDs.size.toString(),
                    3 to (totalRange + 1).toString(),
                    4 to economy.format((totalRange + 1) * config.ticketprice),
                    5 to winnerNumberTickets.toString(),
                    6 to (((winnerNumberTickets.toFloat()/(totalRange + 1)) * 10000).roundToInt().toFloat() / 100).toString(),
                    7 to economy.format(winnerNumberTickets * config.ticketprice)
                )

                for (player in Bukkit.getOnlinePlayers()) {
                    audiences.player(player).sendMessage(Localization.resolveTag(player, "winner-announcement", placeholders))
                    if (player.uniqueId == winner.uniqueId) player.playSound(Sounds.youWon)
                    else player.playSound(Sounds.winnerAnnouncement)
                }
            }
        }

        // Both are cleared because onEnable rebuilds the ranges from CurrentTickets.
        currentLottoState.clear()
        DriverManager.getConnection(databaseUrl).use { c ->
            c.prepareStatement("UPDATE data SET CurrentTickets = 0").executeUpdate()
        }
    }
}
