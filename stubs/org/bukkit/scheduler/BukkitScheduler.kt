// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: a task runs on the next tick, which the
// console host and the tests advance with tick().
package org.bukkit.scheduler

import org.bukkit.plugin.Plugin

class BukkitScheduler {
    private val tasks = ArrayDeque<Runnable>()

    /**
     * The plugin is ignored; Bukkit rejects a disabled one.
     */
    fun runTask(plugin: Plugin, task: Runnable) {
        tasks.addLast(task)
    }

    /** Runs the tasks queued before this tick; those they queue wait for the next. */
    fun tick() {
        repeat(tasks.size) { tasks.removeFirst().run() }
    }
}
