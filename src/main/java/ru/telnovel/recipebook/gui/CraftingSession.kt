/*
 * Holds one crafting inventory's slot layout, plus quick-craft options stored by slot.
 */
package ru.telnovel.recipebook.gui

import org.bukkit.inventory.Inventory

data class CraftingSession(
    val inventory: Inventory,
    val craftingSlots: List<Int>,
    val resultSlot: Int,
    val closeSlot: Int?,
    val backSlot: Int?,
    val quickCraftSlots: List<Int>,
    val quickCraftOptions: MutableMap<Int, QuickCraftOption> = mutableMapOf(),
)
