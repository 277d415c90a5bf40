/*
 * Shared fixture for the integration tests: JUnit gives each test a new temporary root and
 * startServer returns the player the lines act on, so no state carries between tests. Helpers read
 * the open view's top inventory, count inventory items and edit the live config.
 */
package ru.telnovel.recipebook

import consolehost.runLine
import consolehost.startServer
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * Starts the server with the plug-in enabled from its plugin.yml, as the console host does, in a
 * fresh data folder, and drives it with the host's lines.
 */
abstract class ServerTest {
    @TempDir
    lateinit var root: File
    lateinit var player: Player

    val configFile get() = File(root, "plugins/RecipeBook/config.yml")

    @BeforeEach
    fun start() {
        player = startServer(root)
    }

    fun run(vararg lines: String) = lines.forEach { runLine(player, it) }

    /** Edits the data folder's config.yml, then reloads through the command. */
    fun editConfig(edit: (String) -> String) {
        configFile.writeText(edit(configFile.readText()))
        // Reloads as the player, so the reload reply lands in player.messages.
        run("/epiccraft reload")
    }

    /**
     * Throws when the player has no open view.
     */
    fun top(slot: Int): ItemStack? = player.openView!!.topInventory.getItem(slot)

    /**
     * Sums every stack of the material, so two stacks of 64 and 2 give 66.
     */
    fun count(material: org.bukkit.Material) = player.inventory.all(material).values.sumOf { it.amount }
}
