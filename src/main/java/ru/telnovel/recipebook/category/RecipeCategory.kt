/*
 * Builds the category tree from config. load replaces the shared map with one RecipeCategory per
 * section, keyed by id, then picks the main category from it. Each category looks up its member
 * items once, when it is built. It chooses its GUI type from whether any member names a category,
 * and it resolves member categories lazily through the shared map. getMemberItemsRecipes narrows
 * the members to the items the config lets be crafted, so menus can hide the rest.
 */
package ru.telnovel.recipebook.category

import com.willfp.eco.core.config.interfaces.Config
import com.willfp.eco.core.items.Items
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import ru.telnovel.recipebook.gui.CategoryCategoryGUI
import ru.telnovel.recipebook.gui.CategoryGUI
import ru.telnovel.recipebook.gui.QuickCraftGUI

/**
 * One entry of the config's categories list. Its section is also its GUI's config. Each entry of
 * "items" names an item and, optionally, the id of the category that the item opens.
 */
class RecipeCategory(config: Config) {
    private val members = config.getSubsections("items")

    /**
     * Built in the same order as members, so index i here lines up with index i of
     * parsedCategories.
     */
    val memberItems: List<ItemStack> = members.map { Items.lookup(it.getString("item")).item }

    /**
     * Looked up on each read, so a category may open one that is listed after it.
     */
    val parsedCategories: List<RecipeCategory?>
        get() = members.map { member -> member.getStringOrNull("category")?.let { categories[it] } }

    /**
     * A category whose items open categories is a category of categories. Any other lists its items'
     * recipes.
     */
    val gui: CategoryGUI = if (members.any { it.getStringOrNull("category") != null }) {
        CategoryCategoryGUI(config, this)
    } else {
        QuickCraftGUI(config, this)
    }

    /**
     * The member items whose recipes the config lets be crafted, in config order.
     */
    fun getMemberItemsRecipes(player: Player): List<ItemStack> = memberItems.filter { canCraft(player, it) }

    companion object {
        /**
         * Shared by every category and refilled by load; parsedCategories reads it at call time,
         * so it sees the current contents.
         */
        val categories = mutableMapOf<String, RecipeCategory>()

        /** The category that /epiccraft opens, named by main-category. */
        var mainCategory: RecipeCategory? = null
            private set

        fun load(config: Config) {
            // Cleared first so a category removed from the config does not survive a reload. When
            // two sections share an id, the later one wins.
            categories.clear()
            for (section in config.getSubsections("categories")) {
                categories[section.getString("id")] = RecipeCategory(section)
            }
            // Null when main-category names no loaded id. In that case /epiccraft opens nothing.
            mainCategory = categories[config.getString("main-category")]
        }
    }
}
