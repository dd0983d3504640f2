// Stand-in for the Bukkit API: events and listeners.
package org.bukkit.event

abstract class Event

interface Listener

enum class EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }

/** Marks a listener method that the plugin manager registers for the event type it takes. */
annotation class EventHandler(val priority: EventPriority = EventPriority.NORMAL)
