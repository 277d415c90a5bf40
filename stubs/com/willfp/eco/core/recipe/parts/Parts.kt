// Stand-in for eco's recipe parts (com.willfp.eco.core.recipe.parts): an empty cell and a material.
package com.willfp.eco.core.recipe.parts

import com.willfp.eco.core.items.TestableItem
import org.bukkit.Material
import org.bukkit.inventory.ItemStack

class EmptyTestableItem : TestableItem {
    override val item get() = ItemStack(Material.AIR)

    override fun test(itemStack: ItemStack?) = itemStack == null || itemStack.type.isAir
}

class MaterialTestableItem(private val material: Material) : TestableItem {
    override val item get() = ItemStack(material)

    override fun test(itemStack: ItemStack?) = itemStack?.type == material
}
