// Stand-in for eco's CraftingRecipe: nine parts, row-major, and the output they make.
package com.willfp.eco.core.recipe.recipes

import com.willfp.eco.core.items.TestableItem
import org.bukkit.NamespacedKey
import org.bukkit.inventory.ItemStack

class CraftingRecipe(val key: NamespacedKey, val parts: List<TestableItem>, output: ItemStack) {
    val output: ItemStack = output.clone()
        get() = field.clone()
}
