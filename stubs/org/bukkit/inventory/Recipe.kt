// Stand-in for Paper's server recipes: org.bukkit.inventory.Recipe, RecipeChoice, ShapedRecipe and
// ShapelessRecipe. matches() is the server's own workbench matching, which the stand-in server uses.
package org.bukkit.inventory

import org.bukkit.Keyed
import org.bukkit.NamespacedKey

interface Recipe {
    val result: ItemStack

    fun matches(matrix: List<ItemStack?>): Boolean
}

interface RecipeChoice {
    val itemStack: ItemStack

    fun test(item: ItemStack): Boolean

    class MaterialChoice(private val material: org.bukkit.Material) : RecipeChoice {
        override val itemStack get() = ItemStack(material)
        override fun test(item: ItemStack) = item.type == material
    }
}

class ShapedRecipe(override val key: NamespacedKey, result: ItemStack) : Recipe, Keyed {
    override val result: ItemStack = result.clone()
        get() = field.clone()
    var shape: Array<String> = emptyArray()
        private set
    val choiceMap = linkedMapOf<Char, RecipeChoice>()

    /**
     * Rows are not checked, while Bukkit requires one to three rows of one to three characters.
     */
    fun shape(vararg rows: String) = apply { shape = arrayOf(*rows) }

    fun setIngredient(char: Char, choice: RecipeChoice) = apply { choiceMap[char] = choice }

    /** The filled cells' bounding box must have the shape's size and agree with it cell by cell. */
    override fun matches(matrix: List<ItemStack?>): Boolean {
        val filled = matrix.indices.filter { matrix[it] != null && !matrix[it]!!.type.isAir }
        if (filled.isEmpty()) return false
        val top = filled.minOf { it / 3 }
        val left = filled.minOf { it % 3 }
        if (filled.maxOf { it / 3 } - top + 1 != shape.size) return false
        if (filled.maxOf { it % 3 } - left + 1 != shape[0].length) return false
        return shape.indices.all { y ->
            shape[y].indices.all { x ->
                val item = matrix[(top + y) * 3 + left + x]?.takeIf { !it.type.isAir }
                val choice = choiceMap[shape[y][x]]
                if (choice == null) item == null else item != null && choice.test(item)
            }
        }
    }
}

class ShapelessRecipe(override val key: NamespacedKey, result: ItemStack) : Recipe, Keyed {
    override val result: ItemStack = result.clone()
        get() = field.clone()
    val choiceList = mutableListOf<RecipeChoice>()

    /**
     * No limit here, while Bukkit rejects more than nine ingredients.
     */
    fun addIngredient(choice: RecipeChoice) = apply { choiceList.add(choice) }

    /** Every filled cell pairs with one choice, and every choice with one cell. */
    override fun matches(matrix: List<ItemStack?>): Boolean {
        val items = matrix.filterNotNull().filter { !it.type.isAir }.toMutableList()
        if (items.size != choiceList.size) return false
        return choiceList.all { choice -> items.firstOrNull { choice.test(it) }?.let { items.remove(it) } ?: false }
    }
}
