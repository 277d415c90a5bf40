/*
 * Subcommand "craft" opens the crafting-table GUI for the player who ran it. The GUI is built from
 * the global-quick-craft-gui section of the main config, so it is the same screen that
 * globalquickcraft shows.
 */
package ru.telnovel.recipebook.commands

import com.willfp.eco.core.EcoPlugin
import com.willfp.eco.core.command.impl.Subcommand
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import ru.telnovel.recipebook.gui.CraftingTableGUI
import ru.telnovel.recipebook.recipeBookPlugin

class CommandCraft(plugin: EcoPlugin) :
    Subcommand(
        plugin,
        "craft",
        "epiccraft.command.craft",
        false
    ) {
    override fun onExecute(sender: CommandSender, args: MutableList<String>) {
        // The GUI needs a player to open for, so any other sender stops here.
        if (sender !is Player) {
            if (plugin.langYml.getBool("message-settings.not-player")) {
                sender.sendMessage(plugin.langYml.getMessage("not-player"))
            }
            return
        }
        // The section comes from recipeBookPlugin's config, while messages come from the lang of
        // the plugin passed in.
        val globalQuickCraftConfig = recipeBookPlugin.configYml.getSubsectionOrNull("global-quick-craft-gui")

        // A missing section stops the command; no GUI is built.
        if (globalQuickCraftConfig == null) {
            if (plugin.langYml.getBool("message-settings.globalquickcraft-not-configured")) {
                sender.sendMessage(plugin.langYml.getFormattedString("messages.globalquickcraft-not-configured"))
            }
            return
        }
        CraftingTableGUI(globalQuickCraftConfig).open(sender)
    }
}
