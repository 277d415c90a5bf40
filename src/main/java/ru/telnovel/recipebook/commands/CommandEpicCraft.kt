/*
 * Root /epiccraft command. It registers craft, globalquickcraft and reload as subcommands, and
 * when run alone it opens the main category for a player, while the console is refused with an
 * optional message.
 */
package ru.telnovel.recipebook.commands

import com.willfp.eco.core.EcoPlugin
import com.willfp.eco.core.command.impl.PluginCommand
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import ru.telnovel.recipebook.category.RecipeCategory

class CommandEpicCraft(plugin: EcoPlugin) :
    PluginCommand(
        plugin,
        "epiccraft",
        "epiccraft.command.epiccraft",
        false
    ) {
    init {
        addSubcommand(CommandCraft(plugin))
            .addSubcommand(CommandGlobalQuickCraft(plugin))
            .addSubcommand(CommandReload(plugin))
    }

    /**
     * Without a subcommand, a player is shown the main category at page 1, with nothing to go back
     * to.
     */
    override fun onExecute(sender: CommandSender, args: MutableList<String>) {
        if (sender !is Player) {
            // The lang toggle only silences the reply; a non-player is refused either way.
            if (plugin.langYml.getBool("message-settings.not-player")) {
                sender.sendMessage(plugin.langYml.getMessage("not-player"))
            }
            return
        }
        // Does nothing when no main category is loaded.
        RecipeCategory.mainCategory?.gui?.open(sender, 1, null)
    }
}
