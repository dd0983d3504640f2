// Stand-in for the Vault API: the economy members that are called.
package net.milkbowl.vault.economy

import org.bukkit.OfflinePlayer

interface Economy {
    fun format(amount: Double): String
    fun getBalance(player: OfflinePlayer): Double
    fun withdrawPlayer(player: OfflinePlayer, amount: Double): EconomyResponse
    fun depositPlayer(player: OfflinePlayer, amount: Double): EconomyResponse
}

/** The outcome of a transaction, with the balance after it. */
class EconomyResponse(val balance: Double, private val success: Boolean) {
    fun transactionSuccess() = success
}
