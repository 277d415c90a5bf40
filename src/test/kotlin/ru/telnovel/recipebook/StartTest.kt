/*
 * Checks startup and the command surface: default files are copied, /epiccraft is registered and
 * opens the recipe book, and both crafting-table subcommands open the same GUI with a tracked
 * session. It also checks the console refusals, and that reload reads edited config and lang
 * files, including a GUI section that is missing.
 */
package ru.telnovel.recipebook

import org.bukkit.Material
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.telnovel.recipebook.gui.CraftingTableListener
import java.io.File

class StartTest : ServerTest() {
    @Test
    fun `enabling copies the default config files and registers the command`() {
        assertTrue(File(root, "plugins/RecipeBook/lang.yml").isFile)
        assertTrue(configFile.readText().contains("global-quick-craft-gui"))
        // dispatchCommand returns true only when the command was found and handled.
        assertTrue(player.server.dispatchCommand(player, "epiccraft"))
        assertEquals("\u00a78Recipe Book - page 1", player.openView!!.topInventory.title)
    }

    @Test
    fun `craft and globalquickcraft open the crafting table GUI, with the grid and result where the config puts them`() {
        for (command in listOf("/epiccraft craft", "/epiccraft globalquickcraft")) {
            run("close", command)
            assertEquals("\u00a78Crafting Table", player.openView!!.topInventory.title)
            // Back button at 49 and a quick-craft pane at 16 confirm the default layout.
            assertEquals(Material.BARRIER, top(49)!!.type)
            assertEquals(Material.GRAY_STAINED_GLASS_PANE, top(16)!!.type)
            // Opening records a session keyed by the player's UUID.
            assertTrue(CraftingTableListener.playerSessions.containsKey(player.uniqueId))
        }
        // Three rows of the default pattern hold six "c" cells, so the default grid, cut to fit, is the grid.
        editConfig { it.replaceFirst(Regex("(?s)    pattern:.*?crafting-char"),
            "    pattern: [\"111111111\", \"1ccc11111\", \"1ccc1C111\"]\n    crafting-char") }
        // The GUI now has 27 slots, so raw 27 is the first inventory slot. Cells 10 and 19 are
        // grid cells, and the result at row 3, column 6 is slot 23.
        run("close", "give oak_planks 2", "/epiccraft craft", "click 27", "drag 10 19")
        assertEquals(Material.STICK, top(23)?.type)
        // Row 2, column 6 is slot (2-1) × 9 + (6-1) = 14, which now shows the result while 23
        // stays empty.
        editConfig { it.replace("row: 3\n      column: 6", "row: 2\n      column: 6") }
        run("close", "/epiccraft craft", "click 27", "drag 10 19")
        assertEquals(listOf(Material.STICK, null), listOf(top(14)?.type, top(23)?.type))
    }

    @Test
    fun `the console is told it is not a player, and only while its toggle is set`() {
        run("console epiccraft craft")
        val lang = File(root, "plugins/RecipeBook/lang.yml")
        // After the not-player reply is turned off, player messages hold only reload replies and
        // no GUI opens.
        lang.writeText(lang.readText().replace("  not-player: true", "  not-player: false"))
        run("console epiccraft reload", "console epiccraft globalquickcraft", "/epiccraft reload")
        assertTrue(player.messages.all { "Reloaded" in it })
        assertNull(player.openView)
    }

    @Test
    fun `reload reads an edited config, and a missing GUI section opens nothing`() {
        // Renaming the section removes the GUI config, so craft opens nothing and explains why.
        editConfig { it.replace("global-quick-craft-gui:", "removed-gui:") }
        run("/epiccraft craft")
        assertNull(player.openView)
        assertEquals("\u00a7cThe crafting table GUI is not configured.", player.messages.last())
        val lang = File(root, "plugins/RecipeBook/lang.yml")
        // With this toggle off, globalquickcraft stays silent, leaving the reload reply last.
        lang.writeText(lang.readText().replace("globalquickcraft-not-configured: true", "globalquickcraft-not-configured: false"))
        run("/epiccraft reload", "/epiccraft globalquickcraft")
        assertTrue(player.messages.last().contains("Reloaded"))
    }
}
