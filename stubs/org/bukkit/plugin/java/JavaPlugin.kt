// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: the server sets its name and data folder
// before it enables the plug-in.
package org.bukkit.plugin.java

import org.bukkit.Server
import org.bukkit.plugin.Plugin
import java.io.File

abstract class JavaPlugin : Plugin {
    override lateinit var name: String
    override lateinit var dataFolder: File
    lateinit var server: Server

    fun init(server: Server, name: String, dataFolder: File) {
        this.server = server
        this.name = name
        this.dataFolder = dataFolder
    }

    abstract fun onEnable()
}
