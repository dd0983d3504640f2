/*
 * Plain settings holder; lottoDelay is in minutes, and a negative announcementThreshold disables
 * purchase broadcasts.
 */
package net.sydaria.luckyLotto

data class Config(val multiplier: Double,
             val ticketprice: Double,
             val preferredLanguage: String,
             val lottoDelay: Int,
             val announcementThreshold: Double)
