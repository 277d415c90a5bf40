// Stand-in for eco's recipe registry (com.willfp.eco.core.recipe.Recipes): the private static BiMap
// RECIPES, with no getter, as eco keeps it. register() also adds a server recipe under the same key,
// whose cells are tested by the recipe's parts.
package com.willfp.eco.core.recipe

import com.google.common.collect.BiMap
import com.google.common.collect.HashBiMap
import com.willfp.eco.core.recipe.recipes.CraftingRecipe
import org.bukkit.Bukkit
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.RecipeChoice
import org.bukkit.inventory.ShapedRecipe

object Recipes {
    private val RECIPES: BiMap<org.bukkit.NamespacedKey, CraftingRecipe> = HashBiMap.create()

    fun register(recipe: CraftingRecipe) {
        RECIPES.forcePut(recipe.key, recipe)
        val shaped = ShapedRecipe(recipe.key, recipe.output).shape("abc", "def", "ghi")
        recipe.parts.forEachIndexed { index, part ->
            if (part.item.type.isAir) return@forEachIndexed
            // Bukkit accepts only MaterialChoice and ExactChoice in a server recipe and throws for
            // any other kind; this server takes any.
            shaped.setIngredient('a' + index, object : RecipeChoice {
                override val itemStack get() = part.item
                override fun test(item: ItemStack) = part.test(item)
            })
        }
        Bukkit.server.addRecipe(shaped)
    }
}
