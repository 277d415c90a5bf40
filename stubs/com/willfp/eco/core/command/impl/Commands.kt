// Stand-in for eco's command API (com.willfp.eco.core.command.impl): a command checks the sender's
// permission, then hands on to the subcommand named by its first argument, or runs itself.
package com.willfp.eco.core.command.impl

import com.willfp.eco.core.EcoPlugin
import org.bukkit.command.CommandSender

/**
 * playersOnly is never stored or checked here; in eco a players-only command turns away senders
 * that are not players.
 */
abstract class HandledCommand(
    val plugin: EcoPlugin,
    val name: String,
    val permission: String,
    playersOnly: Boolean,
) {
    private val subcommands = mutableListOf<Subcommand>()

    fun addSubcommand(subcommand: Subcommand) = apply { subcommands.add(subcommand) }

    open fun onExecute(sender: CommandSender, args: MutableList<String>) {}

    fun handle(sender: CommandSender, args: List<String>) {
        if (!sender.hasPermission(permission)) {
            sender.sendMessage(plugin.langYml.getMessage("no-permission"))
            return
        }
        val subcommand = subcommands.firstOrNull { it.name.equals(args.firstOrNull(), ignoreCase = true) }
        if (subcommand != null) subcommand.handle(sender, args.drop(1)) else onExecute(sender, args.toMutableList())
    }
}

abstract class PluginCommand(plugin: EcoPlugin, name: String, permission: String, playersOnly: Boolean) :
    HandledCommand(plugin, name, permission, playersOnly) {
    fun register() {
        plugin.server.commandMap[name] = ::handle
    }
}

abstract class Subcommand(plugin: EcoPlugin, name: String, permission: String, playersOnly: Boolean) :
    HandledCommand(plugin, name, permission, playersOnly)
