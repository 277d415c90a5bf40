/*
 * Subcommand "reload" reloads the plugin for any sender, including the console.
 */
package ru.telnovel.recipebook.commands

import com.willfp.eco.core.EcoPlugin
import com.willfp.eco.core.command.impl.Subcommand
import org.bukkit.command.CommandSender

class CommandReload(plugin: EcoPlugin) : Subcommand(
    plugin,
    "reload",
    "epiccraft.command.reload",
    false
) {
    override fun onExecute(sender: CommandSender, args: MutableList<String>) {
        plugin.reload()

        // The confirmation is sent only after the reload call returns.
        if (plugin.langYml.getBool("message-settings.reloaded")) {
            sender.sendMessage(plugin.langYml.getMessage("reloaded"))
        }
    }
}
