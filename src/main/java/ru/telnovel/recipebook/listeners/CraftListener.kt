/*
 * Limits crafting according to three config keys: "only-plugin-recipes" turns the filter on,
 * "disabled-eco-recipes" blocks custom-item results, and "allowed-vanilla-items" lists the plain
 * materials that may still be crafted. Each handler rereads these settings on every event and the
 * class keeps no state, so it always works from the current config. Enforcement is layered: the
 * prepare and click handlers empty the visible result slot, the craft handler cancels the craft
 * and may send a message, and the discover handler stops the recipe being learned. Opening a
 * crafting grid or workbench rewrites the player's known recipes to match the same rules.
 */
package ru.telnovel.recipebook.listeners

import com.willfp.eco.core.items.Items
import org.bukkit.Bukkit
import org.bukkit.Keyed
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.inventory.CraftItemEvent
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryOpenEvent
import org.bukkit.event.inventory.InventoryType
import org.bukkit.event.inventory.PrepareItemCraftEvent
import org.bukkit.event.player.PlayerRecipeDiscoverEvent
import org.bukkit.inventory.CraftingInventory
import ru.telnovel.recipebook.recipeBookPlugin
import ru.telnovel.recipebook.category.recipesBiMap

class CraftListener : Listener {

    /**
     * Returns true when any entry matches the key; an empty list never matches. An entry starting
     * with "eco:" matches by item name in any namespace, so "eco:ruby" blocks both "ecoitems:ruby"
     * and "foo:ruby". Any other entry must equal the key, either directly or after swapping the
     * "ecoitems:" and "eco:" prefixes, so the entry "ecoitems:ruby" also blocks the key
     * "eco:ruby". Note that replace() swaps every occurrence of the prefix, not only the leading
     * one.
     */
    private fun isEcoRecipeDisabled(itemKey: String, disabledEcoRecipes: List<String>): Boolean {
        return disabledEcoRecipes.any { disabledKey ->
            when {
                disabledKey.startsWith("eco:") -> {
                    // Извлекаем чистое имя предмета из disabledKey (часть после "eco:")
                    val itemName = disabledKey.substringAfter("eco:")

                    // Простая проверка: itemKey должен заканчиваться на ":itemName"
                    itemKey.endsWith(":$itemName")
                }

                else -> {
                    // Обработка полных путей
                    disabledKey == itemKey ||
                            disabledKey == itemKey.replace("ecoitems:", "eco:") ||
                            disabledKey == itemKey.replace("eco:", "ecoitems:")
                }
            }
        }
    }

    /**
     * At MONITOR priority this runs after the other handlers, so a result they put in the slot can
     * still be hidden here. Emptying the result slot is the only action; the recipe itself stays
     * registered.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    fun onPrepareCraft(event: PrepareItemCraftEvent) {
        // All settings are read before the on/off check, so they are fetched even when the filter
        // is off.
        val onlyPluginRecipes = recipeBookPlugin.configYml.getBool("only-plugin-recipes")
        // Entries are upper-cased because Material.name is the upper-case enum constant;
        // "diamond_sword" in the config then matches DIAMOND_SWORD.
        val allowedVanillaItems = recipeBookPlugin.configYml.getStrings("allowed-vanilla-items")
            .map { it.uppercase() }
        val disabledEcoRecipes = recipeBookPlugin.configYml.getStrings("disabled-eco-recipes")

        // Если only-plugin-recipes выключен, ничего не делаем
        if (!onlyPluginRecipes) return

        // A null recipe means the grid matches nothing, so there is no result to filter.
        val recipe = event.recipe ?: return
        val result = recipe.result ?: return

        // Проверяем кастомный предмет (любой namespace)
        val customItem = Items.getCustomItem(result)
        // A custom item is judged only by the disabled list and never by the vanilla whitelist,
        // even when its base material is listed there.
        if (customItem != null) {
            val itemKey = customItem.key.toString()

            // Проверяем, отключен ли этот рецепт
            if (isEcoRecipeDisabled(itemKey, disabledEcoRecipes)) {
                // Скрываем результат
                event.inventory.result = null
            }
            // Returns here so that a custom item that is not disabled skips the vanilla whitelist
            // check below.
            return
        }

        // Проверяем ванильный предмет
        if (allowedVanillaItems.contains(result.type.name)) return

        // Предмет не разрешен - скрываем результат
        event.inventory.result = null
    }

    /**
     * Repeats the prepare check at click time, because a click can change the grid and the result
     * after the prepare event has already fired.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    fun onInventoryClick(event: InventoryClickEvent) {
        val inventory = event.inventory
        if (inventory !is CraftingInventory) return

        val onlyPluginRecipes = recipeBookPlugin.configYml.getBool("only-plugin-recipes")
        if (!onlyPluginRecipes) return

        // Проверяем результат сразу при клике
        val result = inventory.result
        // An empty or AIR result has nothing to filter, so the immediate check is skipped, but the
        // next-tick check below is still scheduled.
        if (result != null && result.type != Material.AIR) {
            val allowedVanillaItems = recipeBookPlugin.configYml.getStrings("allowed-vanilla-items")
                .map { it.uppercase() }
            val disabledEcoRecipes = recipeBookPlugin.configYml.getStrings("disabled-eco-recipes")

            val customItem = Items.getCustomItem(result)
            val shouldClear = if (customItem != null) {
                val itemKey = customItem.key.toString()
                // Inline copy of isEcoRecipeDisabled; keep both in step when the matching rules
                // change.
                val isDisabled = disabledEcoRecipes.any { disabledKey ->
                    if (disabledKey.startsWith("eco:")) {
                        val itemName = disabledKey.substringAfter("eco:")
                        itemKey.endsWith(":$itemName")
                    } else {
                        disabledKey == itemKey ||
                                disabledKey == itemKey.replace("ecoitems:", "eco:") ||
                                disabledKey == itemKey.replace("eco:", "ecoitems:")
                    }
                }
                isDisabled
            } else {
                val isAllowed = allowedVanillaItems.contains(result.type.name)
                !isAllowed
            }

            if (shouldClear) {
                inventory.result = null
            }
        }

        // Проверяем ещё раз на следующем тике
        Bukkit.getScheduler().runTask(recipeBookPlugin) {
            val resultAfter = inventory.result
            if (resultAfter != null && resultAfter.type != Material.AIR) {
                // The settings are read again inside the task, so a config reload between the
                // click and the next tick is taken into account.
                val allowedVanillaItems = recipeBookPlugin.configYml.getStrings("allowed-vanilla-items")
                    .map { it.uppercase() }
                val disabledEcoRecipes = recipeBookPlugin.configYml.getStrings("disabled-eco-recipes")

                val customItem = Items.getCustomItem(resultAfter)
                val shouldClear = if (customItem != null) {
                    val itemKey = customItem.key.toString()
                    val isDisabled = disabledEcoRecipes.any { disabledKey ->
                        if (disabledKey.startsWith("eco:")) {
                            val itemName = disabledKey.substringAfter("eco:")
                            itemKey.endsWith(":$itemName")
                        } else {
                            disabledKey == itemKey ||
                                    disabledKey == itemKey.replace("ecoitems:", "eco:") ||
                                    disabledKey == itemKey.replace("eco:", "ecoitems:")
                        }
                    }
                    isDisabled
                } else {
                    val isAllowed = allowedVanillaItems.contains(resultAfter.type.name)
                    !isAllowed
                }

                if (shouldClear) {
                    inventory.result = null
                    event.isCancelled = true
                }
            }
        }
    }

    /**
     * At LOWEST priority this runs before other handlers, and because ignoreCancelled is false it
     * also runs for crafts that are already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    fun onCraft(event: CraftItemEvent) {
        val recipe = event.recipe

        // Если результат AIR, блокируем крафт
        if (recipe.result.type == Material.AIR) {
            event.isCancelled = true
            return
        }

        val onlyPluginRecipes = recipeBookPlugin.configYml.getBool("only-plugin-recipes")
        val allowedVanillaItems = recipeBookPlugin.configYml.getStrings("allowed-vanilla-items")
            .map { it.uppercase() }
        val disabledEcoRecipes = recipeBookPlugin.configYml.getStrings("disabled-eco-recipes")

        if (!onlyPluginRecipes) return

        val result = recipe.result

        // Проверяем кастомный предмет (любой namespace)
        val customItem = Items.getCustomItem(result)
        if (customItem != null) {
            val itemKey = customItem.key.toString()

            // Проверяем, отключен ли этот рецепт
            if (isEcoRecipeDisabled(itemKey, disabledEcoRecipes)) {
                event.isCancelled = true
                // The lang setting controls whether the player is told; the craft is cancelled
                // either way.
                if (recipeBookPlugin.langYml.getBool("message-settings.craft-disabled")) {
                    event.whoClicked.sendMessage(recipeBookPlugin.langYml.getFormattedString("messages.craft-disabled"))
                }
                return
            }
            // Кастомный предмет не отключён - разрешаем
            return
        }

        // Проверяем ванильный предмет
        if (allowedVanillaItems.contains(result.type.name)) return

        // Reached only for a non-custom result whose material is not in the whitelist. An empty
        // whitelist therefore blocks every vanilla craft here.
        event.isCancelled = true
        if (recipeBookPlugin.langYml.getBool("message-settings.craft-vanilla-disabled")) {
            event.whoClicked.sendMessage(recipeBookPlugin.langYml.getFormattedString("messages.craft-vanilla-disabled"))
        }
    }

    /**
     * Cancelling stops the recipe from being added to the player's recipe book. The event only
     * carries a key, so the recipe has to be looked up on the server to find its result.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    fun onRecipeDiscover(event: PlayerRecipeDiscoverEvent) {
        val onlyPluginRecipes = recipeBookPlugin.configYml.getBool("only-plugin-recipes")
        val allowedVanillaItems = recipeBookPlugin.configYml.getStrings("allowed-vanilla-items")
            .map { it.uppercase() }
        val disabledEcoRecipes = recipeBookPlugin.configYml.getStrings("disabled-eco-recipes")

        if (!onlyPluginRecipes) return

        val recipeKey = event.recipe
        // A key the server cannot resolve to a recipe is let through unchanged.
        val recipe = event.player.server.getRecipe(recipeKey) ?: return
        val result = recipe.result

        // Проверяем кастомный предмет (любой namespace)
        val customItem = Items.getCustomItem(result)
        if (customItem != null) {
            val itemKey = customItem.key.toString()

            // Проверяем, отключен ли этот рецепт
            val isDisabled = isEcoRecipeDisabled(itemKey, disabledEcoRecipes)

            if (isDisabled) {
                event.isCancelled = true
            }
            return
        }

        // Проверяем ванильный предмет
        if (allowedVanillaItems.contains(result.type.name)) return

        event.isCancelled = true
    }

    @EventHandler
    fun onInventoryOpen(event: InventoryOpenEvent) {
        val onlyPluginRecipes = recipeBookPlugin.configYml.getBool("only-plugin-recipes")
        val allowedVanillaItems = recipeBookPlugin.configYml.getStrings("allowed-vanilla-items")
            .map { it.uppercase() }
        val disabledEcoRecipes = recipeBookPlugin.configYml.getStrings("disabled-eco-recipes")

        // CRAFTING is the player's own 2x2 grid and WORKBENCH is the crafting table; every other
        // inventory type is ignored.
        if (event.inventory.type != InventoryType.CRAFTING && event.inventory.type != InventoryType.WORKBENCH) return
        val player = event.player as Player

        // With the filter off, every keyed server recipe is discovered again, which undoes earlier
        // removals.
        if (!onlyPluginRecipes) {
            rediscoverAllRecipes(player)
            return
        }

        // Удаляем лишние рецепты
        val recipesToRemove = mutableListOf<NamespacedKey>()

        // Keys are collected first and removed afterwards, so the discovered set is not changed
        // while it is being iterated.
        for (recipeKey in player.discoveredRecipes) {
            val recipe = player.server.getRecipe(recipeKey) ?: continue
            val result = recipe.result

            // Проверяем кастомный предмет (любой namespace)
            val customItem = Items.getCustomItem(result)
            if (customItem != null) {
                val itemKey = customItem.key.toString()

                // Проверяем, отключен ли этот рецепт
                val isDisabled = isEcoRecipeDisabled(itemKey, disabledEcoRecipes)

                if (isDisabled) {
                    recipesToRemove.add(recipeKey)
                }
                continue
            }

            // Удаляем ванильные рецепты, если вайтлист включен
            if (allowedVanillaItems.isNotEmpty() && !allowedVanillaItems.contains(result.type.name)) {
                recipesToRemove.add(recipeKey)
            }
        }

        // Removal runs before the additions below. A recipe that is allowed again after a config
        // change is therefore discovered again on the same open.
        recipesToRemove.forEach { player.undiscoverRecipe(it) }

        // Добавляем разрешённые рецепты
        addAllowedEcoRecipes(player, disabledEcoRecipes)
        addAllowedVanillaRecipes(player, allowedVanillaItems)
    }

    /**
     * Recipes that are not Keyed have no NamespacedKey to discover, so they are skipped.
     */
    private fun rediscoverAllRecipes(player: Player) {
        Bukkit.recipeIterator().forEachRemaining { recipe ->
            val key = (recipe as? Keyed)?.key ?: return@forEachRemaining
            player.discoverRecipe(key)
        }
    }

    /**
     * Only entries of recipesBiMap whose output resolves to a custom item are considered; other
     * outputs are left as they are.
     */
    private fun addAllowedEcoRecipes(player: Player, disabledEcoRecipes: List<String>) {
        recipesBiMap.forEach { (key, recipe) ->
            // Проверяем каждый eco-рецепт
            val result = recipe.output
            val customItem = Items.getCustomItem(result)
            if (customItem != null) {
                val itemKey = customItem.key.toString()

                // Проверяем, отключен ли этот рецепт
                val isDisabled = isEcoRecipeDisabled(itemKey, disabledEcoRecipes)

                if (!isDisabled) {
                    player.discoverRecipe(key)
                }
            }
        }
    }

    /**
     * An empty whitelist means every recipe whose result is not a custom item is discovered. A
     * non-empty whitelist limits discovery to the listed materials, matching the removal rule in
     * onInventoryOpen.
     */
    private fun addAllowedVanillaRecipes(player: Player, allowedVanillaItems: List<String>) {
        if (allowedVanillaItems.isEmpty()) {
            // Добавляем все ванильные рецепты, кроме кастомных
            Bukkit.recipeIterator().forEachRemaining { recipe ->
                val key = (recipe as? Keyed)?.key ?: return@forEachRemaining
                val result = recipe.result ?: return@forEachRemaining
                val customItem = Items.getCustomItem(result)
                if (customItem == null) {
                    player.discoverRecipe(key)
                }
            }
        } else {
            // Добавляем только разрешённые ванильные рецепты
            Bukkit.recipeIterator().forEachRemaining { recipe ->
                val key = (recipe as? Keyed)?.key ?: return@forEachRemaining
                val result = recipe.result ?: return@forEachRemaining
                val customItem = Items.getCustomItem(result)
                // Both conditions are needed: a custom item whose base material is on the
                // whitelist is still not discovered here, because custom items are handled by
                // addAllowedEcoRecipes.
                if (customItem == null && allowedVanillaItems.contains(result.type.name)) {
                    player.discoverRecipe(key)
                }
            }
        }
    }
}
