/*
 * Exercises the custom crafting-table GUI opened by /epiccraft craft. It has a 3x3 grid at 11–13,
 * 20–22 and 29–31, result slot 23, quick-craft slots 16, 25 and 34, and a back button at 49.
 * grid() starts each case from an empty inventory and a fresh GUI, and places ingredients by
 * drags, so the result and quick-craft slots reflect only the cells described. Tests then check
 * what is shown, what clicks take and give, and how the config lists gate both paths.
 */
package ru.telnovel.recipebook

import org.bukkit.Material.*
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CraftingTableTest : ServerTest() {
    /**
     * The ruby layout: redstone ringed around a diamond in the centre cell, 21.
     */
    private val ruby = arrayOf("redstone 11 12 13 20 22 29 30 31", "diamond 21")
    private val gridSlots = listOf(11, 12, 13, 20, 21, 22, 29, 30, 31)

    /** Reopens the GUI on an empty inventory, then drags each "item slot…" over its slots, [each] per slot. */
    private fun grid(vararg cells: String, each: Int = 1) {
        run("close")
        // Clearing all 36 slots keeps earlier leftovers out of the counts.
        for (slot in 0 until 36) player.inventory.setItem(slot, null)
        run("/epiccraft craft")
        for (words in cells.map { it.split(" ") })
            // Gives one item per listed slot times each, picks the stack up from raw slot 54 (the
            // first inventory slot below the 54-slot GUI) and drags it over those slots. For
            // example, "oak_planks 11 20" with each = 4 gives 8 planks.
            run("give ${words[0]} ${(words.size - 1) * each}", "click 54", "drag ${words.drop(1).joinToString(" ")}")
    }

    private fun shown(slot: Int = 23) = top(slot)?.let { "${it.type} x${it.amount}" }
    private fun amounts(vararg slots: Int) = slots.map { top(it)?.amount ?: 0 }
    private fun cursor() = player.itemOnCursor.let { "${it.type} x${it.amount}" }
    /**
     * Replaces a top-level key's value, together with any indented list lines under it, then
     * reloads.
     */
    private fun set(key: String, value: String) =
        editConfig { it.replace(Regex("(?m)^$key:.*(\\n  - .*)*"), "$key: $value") }

    @Test
    fun `the result slot shows what a click, a drag or a shift-click puts together, unless it is blocked`() {
        // Two vertical planks anywhere in the grid make four sticks.
        grid("oak_planks 13 22")
        assertEquals("STICK x4", shown())
        grid()
        // Placing one log with a single click also updates the result.
        run("give oak_log", "click 54", "click 31") // one click
        assertEquals("OAK_PLANKS x4", shown())
        grid(ruby[0])
        run("give diamond", "click 54 shift") // the first empty grid slot is the middle
        assertEquals(RED_DYE to "\u00a7cRuby", top(23)!!.let { it.type to it.itemMeta.displayName })
        // A ring of planks makes a chest, which the default whitelist excludes.
        grid("oak_planks 11 12 13 20 22 29 30 31")
        assertNull(top(23))
        set("disabled-eco-recipes", "[\"ecoitems:ruby\"]")
        // The disabled key now hides the ruby result.
        grid(*ruby)
        assertNull(top(23))
    }

    @Test
    fun `clicking the result crafts once onto a free cursor, shift-click crafts the rest into the inventory`() {
        // Four planks per cell; each craft takes one from each cell.
        grid("oak_planks 11 20", each = 4)
        run("click 23")
        assertEquals("STICK x4", cursor())
        assertEquals(listOf(3, 3), amounts(11, 20))
        // Sticks set down, coal held: the next click crafts nothing.
        run("click 54", "give coal", "click 55", "wait 150", "click 23")
        assertEquals("COAL x1", cursor())
        assertEquals(listOf(3, 3), amounts(11, 20))
        // Shift-click crafts the three remaining sets: the 4 sticks set down plus 3 × 4 makes 16,
        // and the grid empties.
        run("click 55", "wait 150", "click 23 shift")
        assertEquals(16, count(STICK))
        assertEquals(listOf(0, 0), amounts(11, 20))
        assertNull(top(23))
        assertEquals("minecraft:entity.player.levelup", player.sounds.last())
    }

    @Test
    fun `a quick-craft slot crafts from the grid first, then the inventory, once per cooldown`() {
        grid()
        run("give oak_planks 5", "click 54", "drag 11 20", "click 54") // 2 + 2 in the grid, 1 kept
        // Quick-craft counts grid and inventory together: five planks allow sticks and a crafting
        // table, and the third slot is a filler pane.
        assertEquals(listOf("STICK x4", "CRAFTING_TABLE x1", "GRAY_STAINED_GLASS_PANE x1"), listOf(16, 25, 34).map(::shown))
        run("click 16")
        // Sticks take two planks, from the grid first: cell 11 empties, cell 20 keeps 2, and the
        // inventory plank is untouched.
        assertEquals(listOf(4, 1), listOf(count(STICK), count(OAK_PLANKS)))
        assertEquals(listOf(0, 2), amounts(11, 20))
        assertEquals("\u00a7aCrafted STICK\u00a7a.", player.messages.last())
        assertEquals("minecraft:entity.player.levelup", player.sounds.last())
        // Three planks across grid and inventory, and the sticks just made.
        assertEquals("WOODEN_PICKAXE x1", shown(25))
        // A second click within the cooldown crafts nothing.
        run("click 16")
        assertEquals(4, count(STICK))
        run("wait 500", "click 16")
        // After the wait, the next craft takes cell 20's last two planks, still sparing the
        // inventory plank.
        assertEquals(listOf(8, 1), listOf(count(STICK), count(OAK_PLANKS)))
        assertEquals(listOf(0, 0), amounts(11, 20))
    }

    @Test
    fun `other GUI slots refuse clicks and drags, and double-click collects nothing`() {
        grid("oak_planks 11")
        run("give oak_planks 3", "click 54")
        val before = (0 until 54).map(::shown)
        // Covers filler, an empty quick-craft slot, the empty result, drags touching the result,
        // and a double-click that would otherwise gather planks.
        run("click 10", "click 45", "click 16", "click 23", "drag 23", "drag 12 23", "click 56 double")
        assertEquals(before, (0 until 54).map(::shown))
        assertEquals("OAK_PLANKS x3", cursor())
    }

    @Test
    fun `closing returns the grid and drops what does not fit, the back button sounds, runs its commands and closes`() {
        // The back button's command list now runs a reload, whose reply proves it ran.
        editConfig { it.replace("commands: []", "commands: [\"epiccraft reload\"]") }
        grid("oak_planks 11 20")
        run("close")
        // Closing returned both grid planks to the inventory.
        assertEquals(listOf(2, 0), listOf(count(OAK_PLANKS), count(STICK)))
        // 2304 coal (36 stacks) fills the inventory, so on close the two grid planks drop, one per
        // cell.
        run("/epiccraft craft", "click 54", "drag 11 20", "give coal 2304")
        player.messages.clear()
        run("click 49")
        assertNull(player.openView)
        assertEquals("minecraft:ui.button.click", player.sounds.last())
        assertTrue("Reloaded" in player.messages.single())
        assertEquals(listOf("OAK_PLANKS" to 1, "OAK_PLANKS" to 1), player.world.drops.map { it.type.name to it.amount })
    }

    @Test
    fun `a shaped recipe matches in its own layout at any offset, with nothing stray`() {
        // Each case pairs cells with the expected result, or null when the shape does not match.
        // The torch matches in any column, but swapped ingredients, spread planks, a stray coal or
        // an extra plank break a match.
        for ((cells, expected) in listOf(
            listOf("oak_planks 21 22 30 31") to "CRAFTING_TABLE x1",
            listOf("oak_planks 11 12 13", "stick 21 30") to "WOODEN_PICKAXE x1",
            listOf("coal 13", "stick 22") to "TORCH x4",
            listOf("stick 13", "coal 22") to null,
            listOf("oak_planks 11 31") to null,
            listOf("oak_planks 12 21", "coal 31") to null,
            listOf("oak_planks 11 12 13", "stick 21 30", "oak_planks 29") to null,
        )) {
            grid(*cells.toTypedArray())
            assertEquals(expected, shown(), cells.toString())
        }
    }

    @Test
    fun `a shapeless recipe takes exactly its ingredients in any cells`() {
        set("allowed-vanilla-items", "[oak_planks, book]")
        // Each case pairs cells with the expected result. Logs and paper match only in the exact
        // counts, with nothing extra.
        for ((cells, expected) in listOf(
            listOf("oak_log 22") to "OAK_PLANKS x4",
            listOf("oak_log 11 31") to null,
            listOf("oak_log 11", "coal 12") to null,
            listOf("paper 11 22 30") to "BOOK x1",
            listOf("paper 11 22") to null,
            listOf("paper 11 22 30", "coal 13") to null,
        )) {
            grid(*cells.toTypedArray())
            assertEquals(expected, shown(), cells.toString())
        }
    }

    @Test
    fun `the vanilla whitelist gates the grid and quick-craft, ignoring case, but not eco recipes`() {
        val ring = "oak_planks 11 12 13 20 22 29 30 31"
        val quick = { listOf(23, 16, 25, 34).map(::shown) }
        val pane = "GRAY_STAINED_GLASS_PANE x1"
        grid(ring)
        // Default rules: no chest result, and quick-craft offers sticks and a table made from the
        // eight planks.
        assertEquals(listOf(null, "STICK x4", "CRAFTING_TABLE x1", pane), quick())
        set("only-plugin-recipes", "false")
        grid(ring)
        // With restrictions off, the chest is the result and also the third quick option.
        assertEquals(listOf("CHEST x1", "STICK x4", "CRAFTING_TABLE x1", "CHEST x1"), quick())
        set("only-plugin-recipes", "true")
        set("allowed-vanilla-items", "[Chest]")
        grid(ring)
        // "Chest" matches CHEST ignoring case, while sticks and the table are now excluded.
        assertEquals(listOf("CHEST x1", "CHEST x1", pane, pane), quick())
        set("allowed-vanilla-items", "[]")
        grid(ring)
        // An empty whitelist allows no vanilla result in the GUI.
        assertEquals(listOf(null, pane, pane, pane), quick())
        grid(*ruby)
        // Eco recipes ignore the vanilla whitelist.
        assertEquals(listOf("RED_DYE x1", "RED_DYE x1", pane, pane), quick())
    }

    @Test
    fun `a disabled key blocks the custom item as written, swapped to eco, or as an eco name suffix`() {
        for ((key, blocked) in listOf("ecoitems:ruby" to true, "eco:ruby" to true, "eco:uby" to false,
            "ecoitems:rub" to false, "other:ruby" to false)) {
            set("disabled-eco-recipes", "[\"$key\"]")
            grid(*ruby)
            val shows = if (blocked) null else "RED_DYE x1"
            // A blocked ruby is also missing from quick-craft, whose first slot falls back to a
            // pane.
            assertEquals(listOf(shows, shows ?: "GRAY_STAINED_GLASS_PANE x1"), listOf(shown(), shown(16)), key)
        }
    }

    @Test
    fun `the result joins the cursor only when similar and within the stack size`() {
        grid("oak_planks 11 20", each = 3)
        // 60 sticks plus the 4 made fill the cursor to 64.
        run("give stick 60", "click 54", "click 23")
        assertEquals("STICK x64", cursor())
        // Four more would exceed 64, so nothing is crafted and each cell keeps 2.
        run("wait 150", "click 23")
        assertEquals("STICK x64", cursor())
        assertEquals(listOf(2, 2), amounts(11, 20))
        grid(*ruby)
        // A plain red dye is not similar to the ruby, so nothing is crafted and the diamond stays.
        run("give red_dye", "click 54", "wait 150", "click 23")
        assertEquals(listOf("RED_DYE x1", "DIAMOND x1"), listOf(cursor(), shown(21)))
    }

    @Test
    fun `shift-click crafting stops when the grid runs out, eco recipes too, and crafts nothing into a full inventory, taking none of its items`() {
        // Two of every ruby ingredient yield exactly two rubies, after which the grid is empty.
        grid(*ruby, each = 2)
        run("click 23 shift")
        assertEquals(2, count(RED_DYE))
        assertTrue(gridSlots.all { top(it) == null })
        grid("oak_planks 11 20", each = 4)
        // 64 sticks and 35 stacks of coal fill the inventory, so shift-click crafts nothing, drops
        // nothing and leaves 4 planks per cell.
        run("give stick 64", "give coal 2240", "wait 150", "click 23 shift")
        assertEquals(listOf(64, 4, 4), listOf(count(STICK)) + amounts(11, 20))
        assertTrue(player.world.drops.isEmpty())
    }
}
