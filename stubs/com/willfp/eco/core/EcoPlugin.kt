// Stand-in for eco's EcoPlugin: on enable it copies the default config.yml and lang.yml into the data
// folder, registers the plug-in's listeners and commands (and eco's own menu listener), then reloads.
package com.willfp.eco.core

import com.willfp.eco.core.command.impl.PluginCommand
import com.willfp.eco.core.config.interfaces.LangYml
import com.willfp.eco.core.config.interfaces.YamlConfig
import com.willfp.eco.core.gui.menu.MenuListener
import org.bukkit.event.Listener
import org.bukkit.plugin.java.JavaPlugin
import java.io.File

abstract class EcoPlugin : JavaPlugin() {
    lateinit var configYml: YamlConfig
        private set
    lateinit var langYml: LangYml
        private set

    /**
     * eco's EcoPlugin also has hooks such as handleEnable; here only handleReload, loadListeners
     * and loadPluginCommands can be overridden.
     */
    override fun onEnable() {
        configYml = YamlConfig(saveDefault("config.yml"))
        langYml = LangYml(saveDefault("lang.yml"))
        loadListeners().forEach { server.registerEvents(it) }
        server.registerEvents(MenuListener)
        loadPluginCommands().forEach { it.register() }
        reload()
    }

    /** Reads both files again from the data folder, then lets the plug-in reload. */
    fun reload() {
        configYml.reload()
        langYml.reload()
        handleReload()
    }

    protected open fun handleReload() {}

    protected open fun loadListeners(): List<Listener> = emptyList()

    protected open fun loadPluginCommands(): List<PluginCommand> = emptyList()

    private fun saveDefault(name: String): File {
        val file = File(dataFolder, name)
        if (!file.exists()) {
            dataFolder.mkdirs()
            javaClass.classLoader.getResourceAsStream(name)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        }
        return file
    }
}
