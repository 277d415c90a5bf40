// Stand-in for Paper's org.bukkit.inventory.ItemStack and ItemMeta: a material, an amount and a meta
// of display name and lore. itemMeta hands out a copy, as a server does; setItemMeta applies one.
package org.bukkit.inventory

import org.bukkit.Material

data class ItemMeta(var displayName: String? = null, var lore: List<String>? = null) {
    fun hasDisplayName() = displayName != null
}

/**
 * With no equals override, two stacks are equal only when they are one object, while Bukkit
 * compares similarity and amount.
 */
class ItemStack(var type: Material, var amount: Int = 1) : Cloneable {
    private var meta = ItemMeta()

    val itemMeta: ItemMeta get() = meta.copy()

    val maxStackSize: Int get() = type.maxStackSize

    fun setItemMeta(itemMeta: ItemMeta?): Boolean {
        meta = itemMeta?.copy() ?: ItemMeta()
        return true
    }

    fun hasItemMeta() = meta != ItemMeta()

    /** Same material and meta; the amount is not compared. */
    fun isSimilar(other: ItemStack?) = other != null && other.type == type && other.meta == meta

    public override fun clone(): ItemStack = (super.clone() as ItemStack).also { it.meta = meta.copy() }

    override fun toString() = "ItemStack{$type x $amount, $meta}"
}
