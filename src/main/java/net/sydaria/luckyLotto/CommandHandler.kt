/*
 * Runs the player-facing lotto commands and tab completion. The info and stats subcommands read
 * the caller's row from the SQL `data` table. The buy subcommand checks the economy balance and
 * then calls giveLotteryTickets. On a successful withdrawal, giveLotteryTickets appends a
 * ticket-number range to the shared currentLottoState list, adds the purchase to the player's row,
 * and sums every player's CurrentTickets to work out the pot for an optional broadcast. The range
 * list is what the info command reads to count the game's tickets, so each purchase must add to
 * it.
 */
package net.sydaria.luckyLotto

import java.sql.DriverManager
import java.time.Instant
import kotlin.math.roundToInt

import net.sydaria.luckyLotto.Sounds.Companion.playSound

import org.bukkit.Bukkit
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter
import org.bukkit.entity.Player

class CommandHandler : CommandExecutor, TabCompleter {
    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        val audience = audiences.sender(sender)
        // A sender that is not a player (such as the console) gets a message and false, which
        // Bukkit treats as a failed command and answers with the usage text.
        if (sender !is Player) {
            audience.sendMessage(Localization.resolveTag("only-players"))
            return false
        }

        val offlinePlayer = Bukkit.getOfflinePlayer(sender.uniqueId)
        // If the player is not online, the command silently returns false.
        val player = offlinePlayer.player ?: return false

        when (command.name) {
            "luckylotto" -> {
                audience.sendMessage(Localization.resolveTag(player, "luckylotto-info", mapOf(0 to version)))
                return true
            }
            "lottery", "lotto" -> {
                when (args.getOrNull(0)) {
                    "info" -> {
                        DriverManager.getConnection(databaseUrl).use {
                            it.prepareStatement("SELECT CurrentTickets FROM data WHERE UUID = ?").use { ps ->
                                ps.setString(1, player.uniqueId.toString())
                                val resultSet = ps.executeQuery()
                                // This expects a row for the player's UUID to already exist in
                                // `data`.
                                resultSet.next()
                                val playerTickets = resultSet.getInt(1)

                                // Ranges start at 0 and are consecutive, so the game's ticket
                                // count is the last range's end plus one; for example, ranges 0..4
                                // and 5..7 give 8. An empty list gives 0.
                                val gameTickets = currentLottoState.lastOrNull()?.second?.second?.plus(1) ?: 0
                                // Placeholder 5 is the number of minutes until the next draw,
                                // computed in epoch seconds. For example, with lottoDelay 30 and
                                // 600 s since lastDrawTime, (1800 - 600) / 60 gives 20.
                                audience.sendMessage(Localization.resolveTag(player, "game-state", mapOf(
                                    0 to playerTickets.toString(),
                                    1 to economy.format(playerTickets * config.ticketprice),
                                    2 to gameTickets.toString(),
                                    3 to economy.format(gameTickets * config.ticketprice),
                                    4 to economy.format(config.ticketprice),
                                    5 to ((lastDrawTime + config.lottoDelay * 60 - Instant.now().epochSecond).toFloat() / 60).roundToInt().toString()
                                )))
                                return true
                            }
                        }
                    }
                    "stats" -> {
                        DriverManager.getConnection(databaseUrl).use {
                            it.prepareStatement("SELECT MoneySpent, MoneyWon, TicketsBought, CurrentTickets FROM data WHERE UUID = ?").use { ps ->
                                ps.setString(1, player.uniqueId.toString())
                                val resultSet = ps.executeQuery()
                                resultSet.next()
                                // CurrentTickets is read once and used both for the ticket count
                                // and for their value at the current ticket price.
                                val playerTickets = resultSet.getInt(4)

                                audience.sendMessage(Localization.resolveTag(player, "your-stats", mapOf(
                                    0 to economy.format(resultSet.getDouble(1)),
                                    1 to economy.format(resultSet.getDouble(2)),
                                    2 to resultSet.getInt(3).toString(),
                                    3 to playerTickets.toString(),
                                    4 to economy.format(playerTickets * config.ticketprice)
                                )))
                                return true
                            }
                        }
                    }
                    "buy" -> {
                        val balance = economy.getBalance(offlinePlayer)
                        if (args.getOrNull(1) == "max") {
                            // "max" buys as many whole tickets as the balance covers, with the
                            // fraction dropped; a balance of 25.0 at a price of 10.0 buys 2.
                            val purchaseAmount = (balance / config.ticketprice).toInt()
                            if (purchaseAmount > 0) {
                                player.giveLotteryTickets(purchaseAmount)
                                return true
                            } else {
                                audience.sendMessage(Localization.resolveTag(player, "insufficient-funds"))
                                player.playSound(Sounds.failure)
                                return true
                            }
                        }
                        // A missing or non-numeric amount becomes null, which the usage branch
                        // handles.
                        val purchaseAmount = args.getOrNull(1)?.toIntOrNull()
                        return when {
                            purchaseAmount == null || purchaseAmount < 1 -> {
                                audience.sendMessage(Localization.resolveTag(player, "lotto-buy-usage"))
                                player.playSound(Sounds.failure)
                                true
                            }
                            // Int times Double gives a Double, so this cost check does not
                            // overflow for large amounts.
                            purchaseAmount * config.ticketprice > balance -> {
                                audience.sendMessage(Localization.resolveTag(player, "insufficient-funds"))
                                player.playSound(Sounds.failure)
                                true
                            }
                            else -> {
                                player.giveLotteryTickets(purchaseAmount)
                                true
                            }
                        }
                    }
                    else -> return true
                }
            }
        }
        return true
    }

    /**
     * Nothing happens unless the withdrawal succeeds: no message, no range, no database change.
     */
    fun Player.giveLotteryTickets(tickets: Int) {
        val eresponse = economy.withdrawPlayer(Bukkit.getOfflinePlayer(this.uniqueId), tickets * config.ticketprice)
        if (eresponse.transactionSuccess()) {
            audiences.player(this).sendMessage(Localization.resolveTag(this, "purchase-success",
                    mapOf(0 to tickets.toString(), 1 to economy.format(eresponse.balance))))
            playSound(Sounds.success)
            // Each purchase claims the next consecutive range of ticket numbers (inclusive)
            val previousHighestRange = currentLottoState.lastOrNull()?.second?.second ?: -1
            // With no prior purchases previousHighestRange is -1, so the first range starts at 0. For example,
            // buying 5 then 3 gives 0..4 and then 5..7.
            currentLottoState.add(Pair(this.uniqueId, Pair(previousHighestRange + 1, previousHighestRange + tickets)))
            // The database update comes after the in-memory range is added. It raises both the
            // lifetime totals (TicketsBought, MoneySpent) and the current-game count.
            DriverManager.getConnection(databaseUrl).use {
                it.prepareStatement("UPDATE data SET TicketsBought = TicketsBought + ?, MoneySpent = MoneySpent + ?, CurrentTickets = CurrentTickets + ? WHERE UUID = ?")
                        .use { ps ->
                            ps.setInt(1, tickets)
                            ps.setDouble(2, tickets * config.ticketprice)
                            ps.setInt(3, tickets)
                            ps.setString(4, this.uniqueId.toString())
                            ps.executeUpdate()
                        }
            }
            // This sums CurrentTickets over all players, including the rows just updated, to give
            // the size of the pot.
            val totalTickets = DriverManager.getConnection(databaseUrl).use {
                it.prepareStatement("SELECT CurrentTickets FROM data WHERE CurrentTickets > 0").use { stmt ->
                    val resultSet = stmt.executeQuery()
                    var totalTickets = 0
                    while (resultSet.next()) {
                        totalTickets += resultSet.getInt(1)
                    }
                    // return@use leaves only the inner use lambda; its value then becomes the
                    // result of the outer use and is assigned to totalTickets.
                    return@use totalTickets
                }
            }
            // Placeholder 3 is the pot: price × multiplier × total tickets. For example, 10.0 ×
            // 0.9 × 8 gives 72.0.
            val placeholders = mapOf(
                    0 to this.name,
                    1 to tickets.toString(),
                    2 to economy.format(tickets * config.ticketprice),
                    3 to economy.format(config.ticketprice * config.multiplier * totalTickets)
            )

            // A negative threshold turns announcements off. Otherwise a purchase is broadcast when
            // its cost reaches the threshold; with a threshold of 100 and a price of 10, buying 10
            // tickets is announced but buying 9 is not.
            if (config.announcementThreshold >= 0.0 && tickets * config.ticketprice >= config.announcementThreshold)
                Bukkit.getOnlinePlayers().forEach { ply ->
                    audiences.player(ply).sendMessage(Localization.resolveTag(ply, "purchase-announcement", placeholders))
                    ply.playSound(Sounds.purchaseAnnouncement)
                }
        }
    }

    override fun onTabComplete(sender: CommandSender, command: Command, label: String, args: Array<out String>?): List<String>? {
        println("a")
        // The luckylotto command gets no suggestions.
        if (command.name != "lotto" && command.name != "lottery") return emptyList()
        // Only the first argument decides the result. While it is blank the subcommands are
        // offered, and once it is "buy" the amounts are offered. The suggestions are not filtered
        // by the text already typed.
        return when (args?.getOrNull(0)) {
            "buy" -> listOf("1", "2", "5", "10", "25", "50", "100", "max")
            "", " ", null -> listOf("buy", "info", "stats")
            else -> emptyList()
        }
    }
}
