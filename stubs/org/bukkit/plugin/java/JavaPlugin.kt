// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: the server sets its data folder
// before it enables the plug-in.
package org.bukkit.plugin.java

import org.bukkit.Server
import org.bukkit.plugin.Plugin
import java.io.File

abstract class JavaPlugin : Plugin {
    override lateinit var dataFolder: File
    lateinit var server: Server

    fun init(server: Server, dataFolder: File) {
        this.server = server
        this.dataFolder = dataFolder
    }

    /**
     * Abstract here; in Bukkit, onEnable is an empty default.
     */
    abstract fun onEnable()
}
