/*
 * Builds a chest inventory for a custom crafting grid from a config mask, then opens it and
 * registers a CraftingSession under the player's UUID. The mask rows set the inventory height, and
 * each character marks a crafting cell, a configured item or an empty slot. Quick-craft fillers,
 * the result slot, the optional back button and custom slots are then written over the mask in
 * that order. The slot positions found here go into the session, and the quick-craft refresh runs
 * only after the session is stored.
 */
package ru.telnovel.recipebook.gui

import com.willfp.eco.core.config.interfaces.Config
import com.willfp.eco.core.items.Items
import com.willfp.eco.core.items.builder.ItemStackBuilder
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

/**
 * Caps the mask at six rows, so the inventory holds at most 54 slots.
 */
internal const val MAX_GUI_ROWS = 6

/**
 * Each string is one inventory row of nine columns.
 */
internal val DEFAULT_PATTERN = listOf(
    "111111111",
    "1ccc11111",
    "1ccc1C111",
    "1ccc11111",
    "111111111",
    "rrrrrrrrr"
)
/**
 * A 3x3 block of 0-based columns 1–3 in rows 1–3, the "c" cells of DEFAULT_PATTERN.
 */
internal val DEFAULT_CRAFTING_SLOTS = listOf(10, 11, 12, 19, 20, 21, 28, 29, 30)

/**
 * 23 = 2 * 9 + 5, the 'C' cell of DEFAULT_PATTERN.
 */
internal const val DEFAULT_RESULT_SLOT = 23

private const val DEFAULT_CLOSE_SLOT = -1
/**
 * 49 = 5 * 9 + 4, in the bottom row, so it only fits a six-row inventory.
 */
internal const val DEFAULT_BACK_SLOT = 49

/**
 * Column 7 of rows 1–3.
 */
internal val QUICK_CRAFT_SLOTS = listOf(16, 25, 34)
internal val QUICK_CRAFT_FILLER: ItemStack = ItemStack(Material.GRAY_STAINED_GLASS_PANE)

internal const val QUICK_CRAFT_COOLDOWN_MS = 500L

/** Открытие и регистрация кастомной сетки крафта. */
class CraftingTableGUI(val config: Config) {

    fun open(player: Player) {
        // Читаем маску, чтобы понимать размер GUI и позиции слотов.
        val maskConfig = config.getSubsectionOrNull("mask")
        // A missing or empty pattern list falls back to DEFAULT_PATTERN.
        val rawPattern = (maskConfig?.getStrings("pattern")?.takeIf { it.isNotEmpty() } ?: DEFAULT_PATTERN)
        val pattern = rawPattern.take(MAX_GUI_ROWS).ifEmpty { DEFAULT_PATTERN }
        val rows = pattern.size.coerceIn(1, MAX_GUI_ROWS)
        val inv = Bukkit.createInventory(null, rows * 9, config.getFormattedString("title"))

        // Keys are the first character of "char". Entries with an empty char are dropped, and with
        // toMap a later duplicate key replaces an earlier one.
        val items = maskConfig?.getSubsections("items")?.mapNotNull { item ->
            val charKey = item.getString("char").firstOrNull() ?: return@mapNotNull null
            charKey to ItemStackBuilder(Items.lookup(item.getString("item"))).build()
        }?.toMap().orEmpty()

        val craftingChar = maskConfig?.getStringOrNull("crafting-char")?.firstOrNull() ?: 'c'
        val craftingSlots = mutableListOf<Int>()
        for (row in 0 until rows) {
            val line = pattern[row]
            for (col in 0 until 9) {
                val slot = row * 9 + col
                // A line shorter than nine characters is padded with ' '.
                val char = line.getOrNull(col) ?: ' '
                when {
                    // The crafting character is checked first, so a mask item using the same
                    // character is never placed.
                    char == craftingChar -> {
                        craftingSlots.add(slot)
                        inv.setItem(slot, null)
                    }
                    items.containsKey(char) -> {
                        // Cloned so each slot holds its own stack.
                        inv.setItem(slot, items[char]!!.clone())
                    }
                    else -> inv.setItem(slot, null)
                }
            }
        }

        val totalSlots = rows * 9
        // Mask slots are used only when exactly nine were found. Otherwise the default grid is cut
        // to fit, so three rows give 10, 11, 12, 19, 20, 21.
        val declaredCraftingSlots = if (craftingSlots.size == 9) craftingSlots
            else DEFAULT_CRAFTING_SLOTS.filter { it < totalSlots }.take(9)

        // Резервируем слоты быстрого крафта, если они попали в сетку.
        val reservedQuickSlots = QUICK_CRAFT_SLOTS.filter { it < totalSlots }
        // These fillers overwrite whatever the mask put there; a three-row inventory of 27 slots
        // keeps only 16 and 25.
        reservedQuickSlots.forEach { slot ->
            inv.setItem(slot, QUICK_CRAFT_FILLER.clone())
        }

        val resultSection = config.getSubsectionOrNull("buttons.result")
        // The configured slot is used; without one, slot 23, kept inside the inventory.
        val resultSlot = resolveSlot(resultSection, rows, DEFAULT_RESULT_SLOT)
        // Cleared, since a mask item may have been placed in this slot.
        inv.setItem(resultSlot, ItemStack(Material.AIR))

        // Кнопку «назад» выставляем по конфигу.
        val backSection = config.getSubsectionOrNull("buttons.back")

        // Null when there is no back section. A row or column that is out of range falls back to
        // 49, coerced to fit, so three rows give 26.
        val backButtonSlot = resolveOptionalSlot(backSection, rows, DEFAULT_BACK_SLOT)
        if (backSection != null && backButtonSlot != null) {
            val item = ItemStackBuilder(Items.lookup(backSection.getString("item")))
                .addLoreLines(backSection.getFormattedStrings("lore"))
                .build()
            inv.setItem(backButtonSlot, item)
        }

        // Дополнительные кастомные слоты, если они объявлены в конфиге.
        config.getSubsections("custom-slots").forEach { slot ->
            val row = slot.getInt("row")
            val column = slot.getInt("column")
            // Entries outside the inventory are skipped.
            val index = toSlot(row, column, rows) ?: return@forEach
            val material = Items.lookup(slot.getString("item"))
            inv.setItem(index, ItemStackBuilder(material).build())
        }

        player.openInventory(inv)
        // Replaces any earlier session for the same player.
        CraftingTableListener.playerSessions[player.uniqueId] = CraftingSession(
            inventory = inv,
            craftingSlots = if (declaredCraftingSlots.isNotEmpty()) declaredCraftingSlots else DEFAULT_CRAFTING_SLOTS,
            resultSlot = resultSlot,
            closeSlot = null,
            backSlot = backButtonSlot,
            quickCraftSlots = reservedQuickSlots
        )
        CraftingTableListener.refreshQuickCraftSlots(player)
    }

    /**
     * Any row or column that toSlot rejects gives the coerced default.
     */
    private fun resolveSlot(section: Config?, rows: Int, defaultSlot: Int): Int {
        val fallback = defaultSlot.coerceIn(0, rows * 9 - 1)
        if (section == null) return fallback
        return toSlot(section.getInt("row"), section.getInt("column"), rows) ?: fallback
    }

    private fun resolveOptionalSlot(section: Config?, rows: Int, defaultSlot: Int): Int? {
        if (section == null) return null
        val slot = toSlot(section.getInt("row"), section.getInt("column"), rows)
        return when {
            slot != null -> slot.takeIf { it >= 0 } ?: defaultSlot.coerceIn(0, rows * 9 - 1)
            else -> defaultSlot.coerceIn(0, rows * 9 - 1)
        }
    }

    /**
     * Row and column are 1-based, so row 2, column 3 gives 11. Zero, negative, column above 9 or
     * row above rows give null.
     */
    private fun toSlot(row: Int, column: Int, rows: Int): Int? {
        if (row <= 0 || column <= 0 || column > 9 || row > rows) return null
        val slot = (row - 1) * 9 + (column - 1)
        return slot.takeIf { it in 0 until rows * 9 }
    }
}
