// Stand-in for Paper's event API: org.bukkit.event.Event, Cancellable, Listener, EventHandler and
// EventPriority. The stand-in server dispatches them.
package org.bukkit.event

abstract class Event

interface Cancellable {
    var isCancelled: Boolean
}

interface Listener

/**
 * Lacks the LOW and HIGH priorities that Bukkit has between these.
 */
enum class EventPriority { LOWEST, NORMAL, HIGHEST, MONITOR }

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class EventHandler(
    val priority: EventPriority = EventPriority.NORMAL,
    val ignoreCancelled: Boolean = false,
)
