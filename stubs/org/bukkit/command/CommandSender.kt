// Stand-in for Paper's org.bukkit.command.CommandSender and ConsoleCommandSender. As on Paper, a
// sender is an adventure Audience.
package org.bukkit.command

import net.kyori.adventure.audience.Audience
import org.bukkit.Server

/**
 * Bukkit's CommandSender also extends Permissible; only hasPermission is here.
 */
interface CommandSender : Audience {
    val name: String
    val server: Server

    fun sendMessage(message: String)

    fun hasPermission(permission: String): Boolean
}

class ConsoleCommandSender(override val server: Server) : CommandSender {
    override val name = "CONSOLE"

    override fun sendMessage(message: String) = println("[console] $message")

    override fun hasPermission(permission: String) = true
}
