package ru.telnovel.recipebook.gui

import org.bukkit.inventory.ItemStack

/**
 * One quick-craft slot's offer: the item it gives and the ingredients it takes.
 */
data class QuickCraftOption(
    val result: ItemStack,
    val recipe: List<ItemStack>,
)
