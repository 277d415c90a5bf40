// Stand-in for Paper's static org.bukkit.Bukkit: hands each call on to the running stand-in server.
package org.bukkit

import org.bukkit.command.CommandSender
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder
import org.bukkit.inventory.Recipe

object Bukkit {
    lateinit var server: Server

    fun getScheduler() = server.scheduler

    fun recipeIterator(): Iterator<Recipe> = server.recipeIterator()

    fun dispatchCommand(sender: CommandSender, commandLine: String) = server.dispatchCommand(sender, commandLine)

    /**
     * Size is unchecked here; Bukkit needs 9 to 54, a multiple of 9.
     */
    fun createInventory(owner: InventoryHolder?, size: Int, title: String) = Inventory(size, title)
}
