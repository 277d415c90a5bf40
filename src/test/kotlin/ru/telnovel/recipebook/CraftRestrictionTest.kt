/*
 * Checks the three restriction settings, only-plugin-recipes, allowed-vanilla-items and
 * disabled-eco-recipes, against a real workbench and the player's recipe book. The config helper
 * rewrites them in place and reloads from the console, so each step runs under new rules without a
 * restart. Tests fill the workbench grid with clicks and drags, then read result slot 0, the
 * cursor, chat messages and the discovered recipe keys.
 */
package ru.telnovel.recipebook

import org.bukkit.Material
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CraftRestrictionTest : ServerTest() {
    private val allowed = listOf("oak_planks", "stick", "crafting_table", "wooden_pickaxe", "torch")
    private val allowedKeys = allowed.map { "minecraft:$it" }.toSet()
    private val vanillaKeys = allowedKeys + setOf("minecraft:chest", "minecraft:book")
    private val ruby = "ecoitems:ruby"
    /**
     * Drags the held stack over every grid slot except the centre, 5. With planks this ring makes
     * a chest; with redstone around a diamond it makes the ruby.
     */
    private val ring = "drag 1 2 3 4 6 7 8 9"

    /** Rewrites the three restriction settings, then reloads from the console, as an admin would. */
    private fun config(only: Boolean = true, allowed: List<String> = this.allowed, disabled: List<String> = emptyList()) {
        // Renders a YAML flow list, for example ["stick", "torch"].
        fun list(items: List<String>) = items.joinToString(", ", "[", "]") { "\"$it\"" }
        // The whitelist may be written as a flow list or as indented "- item" lines; either form
        // is replaced whole.
        configFile.writeText(configFile.readText()
            .replace(Regex("only-plugin-recipes: \\w+"), "only-plugin-recipes: $only")
            .replace(Regex("allowed-vanilla-items:( \\[.*]|(\\n  - \\w+)*)"), "allowed-vanilla-items: ${list(allowed)}")
            .replace(Regex("disabled-eco-recipes: .*"), "disabled-eco-recipes: ${list(disabled)}"))
        // Reloads as the console, so no reload reply reaches the player's messages.
        run("console epiccraft reload")
    }

    private fun keys() = player.discoveredRecipes.map { it.toString() }.toSet()

    private fun cursorIsRuby() = player.itemOnCursor.itemMeta.displayName == "\u00a7cRuby"

    @Test
    fun `a workbench shows and crafts whitelisted vanilla and enabled custom results only, and everything when off`() {
        run("give oak_planks 16", "give redstone 8", "give diamond", "workbench", "click 10", ring)
        assertNull(top(0), "chest is not whitelisted")
        // Clicking the hidden result takes nothing.
        run("click 0")
        assertTrue(player.itemOnCursor.type.isAir)
        // With only-plugin-recipes off, the same ring yields a chest.
        config(only = false)
        run("click 20", "click 0")
        assertEquals(Material.CHEST, player.itemOnCursor.type)
        config()
        // The chest goes back to raw 10, the planks to raw 13.
        run("close", "workbench", "click 11", ring, "click 12", "click 5", "click 0")
        assertTrue(cursorIsRuby())
        // Two planks stacked vertically make four whitelisted sticks, and no refusal message is
        // sent.
        run("close", "workbench", "click 13", "drag 1 4", "click 0")
        assertEquals(Material.STICK, player.itemOnCursor.type)
        assertEquals(4, player.itemOnCursor.amount)
        assertTrue(player.messages.isEmpty())
    }

    @Test
    fun `the recipe book follows the rules on discovery and on opening a workbench, also after a reload`() {
        // Discovering a non-whitelisted vanilla recipe is blocked, while stick passes.
        run("discover minecraft:stick", "discover minecraft:chest")
        assertEquals(setOf("minecraft:stick"), keys())
        // Opening a workbench resyncs the book to every allowed vanilla key plus the enabled ruby.
        run("workbench")
        assertEquals(allowedKeys + ruby, keys())
        config(only = false)
        run("workbench")
        assertEquals(vanillaKeys + ruby, keys())
        // Disabling the ruby removes it from the book, while the vanilla keys follow the
        // whitelist.
        config(disabled = listOf(ruby))
        run("workbench")
        assertEquals(allowedKeys, keys())
        config(allowed = emptyList(), disabled = listOf(ruby))
        run("workbench")
        assertEquals(vanillaKeys, keys(), "an empty whitelist discovers every vanilla recipe")
    }

    @Test
    fun `disabled-eco-recipes matches the exact key, the eco-namespace swap and the eco name suffix, nothing looser`() {
        run("give redstone 8", "give diamond")
        // Each disabled key follows an enabled one, so the ruby recipe starts discovered. The grid is
        // completed by a drag, which schedules no next-tick re-check, so the result rests on onPrepareCraft.
        for ((key, disabled) in listOf("other:ruby" to false, ruby to true, "eco:uby" to false, "eco:ruby" to true)) {
            // other:ruby and eco:uby leave the ruby enabled; the exact key and eco:ruby disable
            // it.
            config(disabled = listOf(key))
            // Builds the ruby grid, then tries to discover the ruby recipe directly.
            run("workbench", "click 11", "click 5", "click 10", ring, "discover $ruby")
            assertEquals(disabled, top(0) == null, "result hidden for $key")
            assertEquals(!disabled, ruby in keys(), "recipe discovered for $key")
        }
    }

    @Test
    fun `a result that became disallowed while shown is refused with a message, or silently when its toggle is off`() {
        config(only = false)
        run("give oak_planks 8", "give redstone 8", "give diamond", "workbench", "click 10", ring)
        assertEquals(Material.CHEST, top(0)?.type)
        // The chest, shown under the old rules, is now disallowed, so taking it is refused with
        // the vanilla message.
        config()
        run("click 0")
        assertTrue(player.itemOnCursor.type.isAir)
        assertEquals(listOf("\u00a7cVanilla crafting of this item is disabled."), player.messages)

        run("workbench", "click 11", ring, "click 12", "click 5")
        assertTrue(top(0) != null)
        // Disabling by eco name takes effect on the ruby already in the result slot.
        config(disabled = listOf("eco:ruby"))
        run("click 0")
        assertTrue(player.itemOnCursor.type.isAir)
        assertEquals("\u00a7cThis recipe is disabled.", player.messages.last())

        val lang = java.io.File(root, "plugins/RecipeBook/lang.yml")
        // With craft-disabled off the refusal still holds, but no further message is sent.
        lang.writeText(lang.readText().replace("craft-disabled: true", "craft-disabled: false"))
        run("console epiccraft reload", "click 0")
        assertTrue(player.itemOnCursor.type.isAir)
        assertEquals(2, player.messages.size)
    }

    @Test
    fun `discovering a key with no server recipe is let through, and opening a workbench leaves it`() {
        // A key with no server recipe is let through and is still present after the workbench
        // resync.
        run("discover minecraft:nonexistent")
        assertTrue("minecraft:nonexistent" in keys())
        run("workbench")
        assertEquals(allowedKeys + ruby + "minecraft:nonexistent", keys())
    }
}
