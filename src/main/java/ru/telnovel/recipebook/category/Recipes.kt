/*
 * Answers recipe questions about items. getRecipe finds an item's 3x3 ingredient grid in eco's
 * custom recipes or the server's own recipes. canCraft uses getRecipe as its first gate, then
 * applies disabled-eco-recipes to custom items and the only-plugin-recipes whitelist to vanilla
 * items. Config values are read on every call, so a reload takes effect at once without rebuilding
 * anything here.
 */
package ru.telnovel.recipebook.category

import com.google.common.collect.BiMap
import com.willfp.eco.core.items.Items
import com.willfp.eco.core.recipe.Recipes
import com.willfp.eco.core.recipe.recipes.CraftingRecipe
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.ShapedRecipe
import org.bukkit.inventory.ShapelessRecipe
import ru.telnovel.recipebook.recipeBookPlugin

/**
 * eco's registry of crafting recipes, key to recipe. eco keeps it in a private static field with no
 * getter, so it is read by reflection.
 */
@Suppress("UNCHECKED_CAST")
val recipesBiMap: BiMap<NamespacedKey, CraftingRecipe>
    get() = Recipes::class.java.getDeclaredField("RECIPES")
        .apply { isAccessible = true }
        .get(null) as BiMap<NamespacedKey, CraftingRecipe>

/**
 * The nine ingredients of the item's recipe as a row-major 3x3 grid, with air where a cell is empty.
 * A custom item's eco recipe comes first, then the first server shaped or shapeless recipe with that
 * result. Null when there is none.
 */
fun getRecipe(item: ItemStack): List<ItemStack>? {
    val customItem = Items.getCustomItem(item)
    if (customItem != null) {
        // Matches by custom item key, not by stack similarity, so an eco output with a different
        // amount still counts as this item's recipe.
        val ecoRecipe = recipesBiMap.values.firstOrNull { Items.getCustomItem(it.output)?.key == customItem.key }
        if (ecoRecipe != null) return ecoRecipe.parts.map { it.item }
    }

    for (recipe in Bukkit.recipeIterator()) {
        // isSimilar ignores amount, so a recipe yielding four torches still matches a single
        // torch.
        if (!recipe.result.isSimilar(item)) continue
        when (recipe) {
            is ShapedRecipe -> return (0 until 9).map { cell ->
                val char = recipe.shape.getOrNull(cell / 3)?.getOrNull(cell % 3)
                recipe.choiceMap[char]?.itemStack ?: ItemStack(Material.AIR)
            }
            is ShapelessRecipe -> return (0 until 9).map { cell ->
                recipe.choiceList.getOrNull(cell)?.itemStack ?: ItemStack(Material.AIR)
            }
        }
    }
    // Reached when no shaped or shapeless recipe has this result; other recipe types with a
    // matching result are passed over.
    return null
}

/**
 * A key in disabled-eco-recipes disables a custom item when it equals the item's key, also with
 * "eco:" and "ecoitems:" swapped. A key starting with "eco:" disables that name in any namespace.
 */
internal fun isEcoRecipeDisabled(itemKey: String): Boolean =
    recipeBookPlugin.configYml.getStrings("disabled-eco-recipes").any { disabledKey ->
        if (disabledKey.startsWith("eco:")) {
            // Suffix match on the name after the namespace. For example, "eco:ruby" matches
            // "ecoitems:ruby" and "other:ruby", but "eco:uby" needs ":uby", which "ecoitems:ruby"
            // does not end with.
            itemKey.endsWith(":" + disabledKey.substringAfter("eco:"))
        } else {
            // Exact equality, optionally after swapping the namespace, so a near key such as
            // "ecoitems:rub" never matches "ecoitems:ruby".
            disabledKey == itemKey ||
                    disabledKey == itemKey.replace("ecoitems:", "eco:") ||
                    disabledKey == itemKey.replace("eco:", "ecoitems:")
        }
    }

/**
 * True when the item has a recipe that the config lets be crafted: a custom item unless it is
 * disabled, a vanilla item when only-plugin-recipes is off or it is in allowed-vanilla-items.
 */
fun canCraft(player: Player, item: ItemStack): Boolean {
    // Checked first, so an item with no recipe anywhere is never craftable, whatever the lists
    // say.
    if (getRecipe(item) == null) return false
    val customItem = Items.getCustomItem(item)
    if (customItem != null) return !isEcoRecipeDisabled(customItem.key.toString())
    val config = recipeBookPlugin.configYml
    // Material names match ignoring case, so "Chest" allows CHEST. With only-plugin-recipes on and
    // an empty list, no vanilla item passes.
    return !config.getBool("only-plugin-recipes") ||
            config.getStrings("allowed-vanilla-items").any { it.equals(item.type.name, ignoreCase = true) }
}

/**
 * Every eco recipe's output, then every server recipe's result. An item can appear more than once.
 */
fun getAllCraftableItems(player: Player): List<ItemStack> =
    recipesBiMap.values.map { it.output } + Bukkit.recipeIterator().asSequence().map { it.result }.toList()
