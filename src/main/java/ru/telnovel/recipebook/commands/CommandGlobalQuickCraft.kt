/*
 * Subcommand "globalquickcraft" opens the crafting-table GUI defined by the main config's
 * global-quick-craft-gui section for the calling player. It runs the same checks in the same order
 * as the craft subcommand: a non-player sender stops first, then a missing section stops the
 * command. Each failure sends its lang message only when the matching message-settings flag is
 * true.
 */
package ru.telnovel.recipebook.commands

import com.willfp.eco.core.EcoPlugin
import com.willfp.eco.core.command.impl.Subcommand
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import ru.telnovel.recipebook.gui.CraftingTableGUI
import ru.telnovel.recipebook.recipeBookPlugin

class CommandGlobalQuickCraft(plugin: EcoPlugin) :
    Subcommand(
        plugin,
        "globalquickcraft",
        "epiccraft.command.globalquickcraft",
        false
    ) {
    override fun onExecute(sender: CommandSender, args: MutableList<String>) {
        if (sender !is Player) {
            if (plugin.langYml.getBool("message-settings.not-player")) {
                sender.sendMessage(plugin.langYml.getMessage("not-player"))
            }
            return
        }
        // The section is looked up again on each run, so a reload is seen the next time the
        // command runs.
        val globalQuickCraftConfig = recipeBookPlugin.configYml.getSubsectionOrNull("global-quick-craft-gui")

        if (globalQuickCraftConfig == null) {
            if (plugin.langYml.getBool("message-settings.globalquickcraft-not-configured")) {
                sender.sendMessage(plugin.langYml.getFormattedString("messages.globalquickcraft-not-configured"))
            }
            return
        }
        CraftingTableGUI(globalQuickCraftConfig).open(sender)
    }
}
