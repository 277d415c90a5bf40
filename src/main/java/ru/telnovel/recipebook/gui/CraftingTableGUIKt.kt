package ru.telnovel.recipebook.gui

import org.bukkit.Material
import org.bukkit.inventory.ItemStack

internal const val MAX_GUI_ROWS = 6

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

internal const val DEFAULT_RESULT_SLOT = 23

private const val DEFAULT_CLOSE_SLOT = -1
internal const val DEFAULT_BACK_SLOT = 49

/**
 * Only the slots below the inventory size are reserved.
 */
internal val QUICK_CRAFT_SLOTS = listOf(16, 25, 34)
internal val QUICK_CRAFT_FILLER: ItemStack = ItemStack(Material.GRAY_STAINED_GLASS_PANE)

private const val QUICK_CRAFT_COOLDOWN_MS = 500L
