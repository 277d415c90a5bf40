// Stand-in for eco's item lookup (com.willfp.eco.core.items): Items, TestableItem and CustomItem.
// A lookup name is a registered custom item's key or a material name; anything else is empty.
package com.willfp.eco.core.items

import com.willfp.eco.core.recipe.parts.EmptyTestableItem
import com.willfp.eco.core.recipe.parts.MaterialTestableItem
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.inventory.ItemStack

interface TestableItem {
    val item: ItemStack

    fun test(itemStack: ItemStack?): Boolean
}

class CustomItem(val key: NamespacedKey, private val predicate: (ItemStack) -> Boolean, item: ItemStack) : TestableItem {
    override val item: ItemStack = item.clone()
        get() = field.clone()

    override fun test(itemStack: ItemStack?) = itemStack != null && predicate(itemStack)
}

object Items {
    private val customItems = linkedMapOf<NamespacedKey, CustomItem>()

    fun registerCustomItem(key: NamespacedKey, item: CustomItem) {
        customItems[key] = item
    }

    fun lookup(key: String): TestableItem {
        customItems[NamespacedKey.fromString(key.lowercase())]?.let { return it }
        return Material.matchMaterial(key)?.let { MaterialTestableItem(it) } ?: EmptyTestableItem()
    }

    fun getCustomItem(itemStack: ItemStack): CustomItem? = customItems.values.firstOrNull { it.test(itemStack) }
}
