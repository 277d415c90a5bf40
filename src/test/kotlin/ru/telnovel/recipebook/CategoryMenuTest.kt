/*
 * End-to-end checks of the category menus on a running server: the main menu of categories, a
 * recipe category's pages, crafting from a recipe item, and back navigation. Each test types
 * /epiccraft and clicks slots through the shared runner, then reads the top inventory's title,
 * item types and lore. Slot numbers follow the default layout: category cells at 10, 12, 14 and
 * 16, recipe cells at 11 to 14, previous at 18, back at 22 and next at 26.
 */
package ru.telnovel.recipebook

import org.bukkit.Material
import org.bukkit.Material.*
import org.bukkit.inventory.ItemStack
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CategoryMenuTest : ServerTest() {
    private val pane = GRAY_STAINED_GLASS_PANE
    private val ok = "minecraft:entity.player.levelup"
    private val no = "minecraft:entity.villager.no"
    private val turn = "minecraft:item.book.page_turn"
    private val insufficient = "\u00a7cYou do not have the materials for this."

    private fun title() = player.openView!!.topInventory.title
    private fun lore(slot: Int) = top(slot)!!.itemMeta.lore.orEmpty()
    /**
     * The first two lore lines are a blank line and the Materials header, so this keeps only the
     * per-ingredient have/need lines.
     */
    private fun materials(slot: Int) = lore(slot).drop(2)
    private fun types(vararg slots: Int) = slots.map { top(it)?.type }
    private fun assertButton(slot: Int, type: Material, vararg lore: String) {
        assertEquals(type, top(slot)!!.type)
        assertEquals(lore.toList(), lore(slot))
    }

    @Test
    fun `the main menu lists its categories, and a member opens its category with a back button`() {
        run("/epiccraft")
        assertEquals("\u00a78Recipe Book - page 1", title())
        // Slots 14 and 16 are category cells with no member left to fill them.
        assertEquals(listOf(CRAFTING_TABLE, RED_DYE, null, null), types(10, 12, 14, 16))
        assertEquals("\u00a7cRuby", top(12)!!.itemMeta.displayName)
        assertEquals(listOf(pane, pane, pane, BOOK), types(0, 11, 13, 4))
        // On a single page, both arrow slots show plain filler panes with no lore.
        assertButton(18, pane)
        assertButton(26, pane)
        run("click 12")
        assertEquals("\u00a78Gems - page 1", title())
        assertEquals(RED_DYE, top(13)!!.type)
        assertButton(22, BARRIER, "\u00a77Back")
        // Back from Gems returns to the main menu, where slot 10 opens Wood.
        run("click 22", "click 10")
        assertEquals("\u00a78Wood - page 1", title())
        assertEquals(listOf(OAK_PLANKS, STICK, CRAFTING_TABLE, WOODEN_PICKAXE), types(11, 12, 13, 14))
        run("click 22")
        assertEquals("\u00a78Recipe Book - page 1", title())
        // The back button plays the configured click sound.
        assertEquals("minecraft:ui.button.click", player.sounds.last())
    }

    @Test
    fun `a recipe item crafts one result from the inventory and reopens its page with its back target, or says what is missing`() {
        // Wood's fifth item, the torch, sits at slot 11 on page 2.
        run("give coal 1", "give stick 1", "/epiccraft", "click 10", "click 26")
        // Green counts mean the inventory holds enough of that ingredient; the count sits before
        // the slash, the need after it.
        assertEquals(listOf("", "\u00a77Materials:", "\u00a7a  1/1 \u00a77Coal", "\u00a7a  1/1 \u00a77Stick"), lore(11))
        run("click 11")
        // One craft takes one coal and one stick and gives a single torch.
        assertEquals(listOf(0, 0, 1), listOf(count(COAL), count(STICK), count(TORCH)))
        assertEquals("\u00a7aCrafted TORCH\u00a7a.", player.messages.last())
        assertTrue(ok in player.sounds)
        // The same page reopens, with its lore recounted from the now-empty inventory.
        assertEquals("\u00a78Wood - page 2", title())
        assertEquals(listOf("\u00a7c  0/1 \u00a77Coal", "\u00a7c  0/1 \u00a77Stick"), materials(11))
        // With only coal, the craft is refused and takes nothing: one coal and the earlier torch
        // remain.
        run("give coal 1", "click 11")
        assertEquals(insufficient, player.messages.last())
        assertTrue(no in player.sounds)
        assertEquals(listOf(1, 1), listOf(count(COAL), count(TORCH)))
        // The back target survived the reopen, so back still leads to the main menu.
        run("click 22")
        assertEquals("\u00a78Recipe Book - page 1", title())
    }

    @Test
    fun `next and prev turn the recipe pages, and inactive buttons do nothing`() {
        // Previous on page 1 is inert and stays on the same page.
        run("/epiccraft", "click 10", "click 18")
        assertEquals("\u00a78Wood - page 1", title())
        assertButton(18, pane)
        assertButton(26, ARROW, "\u00a77Next page")
        // The inert click played no page-turn sound.
        assertTrue(turn !in player.sounds)
        run("click 26")
        assertEquals("\u00a78Wood - page 2", title())
        assertEquals(listOf(TORCH, null, null, null, BARRIER), types(11, 12, 13, 14, 22))
        assertButton(18, ARROW, "\u00a77Previous page")
        assertButton(26, pane)
        assertEquals(turn, player.sounds.last())
        // Next on the last page stays on page 2.
        run("click 26")
        assertEquals("\u00a78Wood - page 2", title())
        run("click 18")
        assertEquals("\u00a78Wood - page 1", title())
        assertEquals(OAK_PLANKS, top(11)!!.type)
    }

    @Test
    fun `a category of categories pages by its cells, and going back returns to the page left`() {
        // Two main-menu cells become filler, so only slots 10 and 12 remain per page. A third
        // member, a stick opening Wood, then spills onto page 2.
        editConfig {
            it.replace("1i1i1i1i1", "1i1i11111")
                .replace("        category: gems\n", "        category: gems\n      - item: stick\n        category: wood\n")
        }
        run("/epiccraft")
        assertEquals(listOf(CRAFTING_TABLE, RED_DYE), types(10, 12))
        assertButton(26, ARROW, "\u00a77Next page")
        run("click 26")
        assertEquals("\u00a78Recipe Book - page 2", title())
        assertEquals(listOf(STICK, null), types(10, 12))
        assertButton(26, pane)
        run("click 10")
        assertEquals("\u00a78Wood - page 1", title())
        run("click 22")
        // Back returns to page 2, the page Wood was opened from, not page 1.
        assertEquals("\u00a78Recipe Book - page 2", title())
    }

    @Test
    fun `items the config does not allow are not listed, and a full page is the last`() {
        // With stick off the whitelist, four items remain. They fill exactly one page, so next
        // stays a pane and clicking it does nothing.
        editConfig { it.replace("  - stick\n", "") }
        run("/epiccraft", "click 10")
        assertEquals(listOf(OAK_PLANKS, CRAFTING_TABLE, WOODEN_PICKAXE, TORCH), types(11, 12, 13, 14))
        assertButton(26, pane)
        run("click 26")
        assertEquals("\u00a78Wood - page 1", title())
    }

    @Test
    fun `has and need are summed per material, for vanilla and custom recipes`() {
        run("give oak_planks 2", "give stick 2", "give redstone 8", "/epiccraft", "click 10")
        // The pickaxe needs 3 planks and 2 sticks, summed over its grid cells. Two of three planks
        // shows red.
        assertEquals(listOf("\u00a7c  2/3 \u00a77Oak planks", "\u00a7a  2/2 \u00a77Stick"), materials(14))
        run("click 22", "click 12")
        // The ruby's custom recipe needs 8 redstone and 1 diamond.
        assertEquals(listOf("\u00a7a  8/8 \u00a77Redstone", "\u00a7c  0/1 \u00a77Diamond"), materials(13))
    }

    @Test
    fun `a renamed ingredient counts by material but the craft fails without taking anything`() {
        run("give oak_planks 2", "give stick 2")
        // The renamed plank counts by material in the lore (3/3), but the craft still fails and
        // takes nothing.
        player.inventory.addItem(ItemStack(OAK_PLANKS).apply { setItemMeta(itemMeta.apply { displayName = "x" }) })
        run("/epiccraft", "click 10")
        assertEquals(listOf("\u00a7a  3/3 \u00a77Oak planks", "\u00a7a  2/2 \u00a77Stick"), materials(14))
        run("click 14")
        assertEquals(insufficient, player.messages.last())
        // The refusal sound is checked one from the end, because another sound follows it.
        assertEquals(no, player.sounds[player.sounds.size - 2])
        assertEquals(listOf(3, 2, 0), listOf(count(OAK_PLANKS), count(STICK), count(WOODEN_PICKAXE)))
    }

    @Test
    fun `the result tops up a similar stack before an empty slot, and what does not fit is dropped`() {
        // The crafted stick tops up the stick stack in slot 1 from 63 to 64, while slot 0, emptied
        // of planks, stays empty.
        run("give oak_planks 2", "give stick 63", "/epiccraft", "click 10", "click 12")
        assertNull(player.inventory.getItem(0))
        assertEquals(64, player.inventory.getItem(1)!!.amount)
        // 64 planks and 34 stacks of logs fill the remaining slots, so the next stick cannot fit
        // and is dropped. The craft still consumes 2 planks and reports success.
        run("give oak_planks 64", "give oak_log ${34 * 64}", "click 12")
        assertEquals(listOf(62, 64), listOf(count(OAK_PLANKS), count(STICK)))
        assertEquals(listOf("STICK x1"), player.world.drops.map { "${it.type} x${it.amount}" })
        assertTrue(player.messages.last().startsWith("\u00a7aCrafted"))
    }
}
