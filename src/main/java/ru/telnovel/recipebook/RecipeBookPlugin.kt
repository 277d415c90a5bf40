/*
 * Plugin entry point: it publishes its instance through a top-level property while the object is
 * still being built, rebuilds the category tree on every eco reload, and hands eco the crafting
 * listener, the crafting-table listener and the /epiccraft command.
 */
package ru.telnovel.recipebook

import com.willfp.eco.core.EcoPlugin
import com.willfp.eco.core.command.impl.PluginCommand
import net.kyori.adventure.key.Key
import net.kyori.adventure.sound.Sound
import org.bukkit.event.Listener
import ru.telnovel.recipebook.category.RecipeCategory
import ru.telnovel.recipebook.commands.CommandEpicCraft
import ru.telnovel.recipebook.gui.CraftingTableListener
import ru.telnovel.recipebook.listeners.CraftListener

/** The instance that the server created, set as soon as it is. */
lateinit var recipeBookPlugin: RecipeBookPlugin
    private set

/**
 * A sound key from the config, such as "minecraft:ui.button.click", as a sound to play. A missing
 * key gives no sound.
 */
fun makesound(key: String?): Sound? = key?.let { Sound.sound(Key.key(it), Sound.Source.MASTER, 1f, 1f) }

class RecipeBookPlugin : EcoPlugin() {
    init {
        // Assigned during construction, so the property is already set by the time any load,
        // reload or listener hook runs and reads recipeBookPlugin.
        recipeBookPlugin = this
    }

    /** Categories are read again on every reload, so /epiccraft reload picks up their changes. */
    override fun handleReload() {
        // Every category is rebuilt from the new config, and their GUIs with them, so the old
        // category objects are dropped.
        RecipeCategory.load(configYml)
    }

    override fun loadListeners(): List<Listener> = listOf(CraftListener(), CraftingTableListener())

    override fun loadPluginCommands(): List<PluginCommand> = listOf(CommandEpicCraft(this))
}
