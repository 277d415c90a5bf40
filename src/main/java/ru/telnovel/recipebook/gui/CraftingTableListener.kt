/*
 * Runs a custom crafting GUI for each player who has a CraftingSession in playerSessions. The
 * listener reads the grid slots as a 3x3 matrix and matches it first against the plugin's eco
 * recipes, then against the server's shaped and shapeless recipes, and shows the match in the
 * result slot. Clicks and drags on the grid go through, and the result and quick-craft slots are
 * recomputed on the next tick, once the inventory has changed. A click on the result slot crafts
 * onto the cursor, or with shift repeats into the inventory; quick-craft slots offer items payable
 * from inventory plus grid. Config keys are read fresh on each call, and closing the GUI returns
 * the grid items and ends the session.
 */
package ru.telnovel.recipebook.gui

import com.willfp.eco.core.items.Items
import com.willfp.eco.core.recipe.parts.EmptyTestableItem
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.inventory.ClickType
import org.bukkit.event.inventory.InventoryAction
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.event.inventory.InventoryDragEvent
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.Recipe
import org.bukkit.inventory.RecipeChoice
import org.bukkit.inventory.ShapedRecipe
import org.bukkit.inventory.ShapelessRecipe
import ru.telnovel.recipebook.recipeBookPlugin
import ru.telnovel.recipebook.makesound
import ru.telnovel.recipebook.category.canCraft
import ru.telnovel.recipebook.category.getAllCraftableItems
import ru.telnovel.recipebook.category.getRecipe
import ru.telnovel.recipebook.category.recipesBiMap
import java.util.UUID

/**
 * Registered as a Bukkit listener; all shared state sits in the companion, so every instance reads
 * the same sessions and timers.
 */
class CraftingTableListener : Listener {
    companion object {
        /**
         * Maps a player's UUID to their open crafting GUI. Every handler returns early when the
         * player has no entry, and onInventoryClose removes it, so this map decides which
         * inventories the listener manages.
         */
        val playerSessions = mutableMapOf<UUID, CraftingSession>()
        /**
         * Time in milliseconds of each player's last result-slot craft; onInventoryClick ignores
         * another result click within 100 ms of it.
         */
        private val lastCraftTime = mutableMapOf<UUID, Long>()
        /**
         * Per player and per GUI slot, the time of the last successful quick craft, checked
         * against QUICK_CRAFT_COOLDOWN_MS. A player's entry is dropped when their GUI closes.
         */
        private val quickCraftCooldowns = mutableMapOf<UUID, MutableMap<Int, Long>>()

        /**
         * Builds at most one option per quick-craft slot. It walks the craftable candidates in the
         * order getAllCraftableItems gives them and keeps only those whose recipe the player can
         * pay for from inventory plus grid.
         */
        private fun findQuickCraftOptions(player: Player, session: CraftingSession): List<QuickCraftOption> {
            val options = mutableListOf<QuickCraftOption>()
            val seenKeys = mutableSetOf<String>()
            val disabledEcoRecipes = recipeBookPlugin.configYml.getStrings("disabled-eco-recipes").toSet()
            val onlyPluginRecipes = recipeBookPlugin.configYml.getBool("only-plugin-recipes")
            val allowedVanillaItems =
                recipeBookPlugin.configYml.getStrings("allowed-vanilla-items").map { it.uppercase() }.toSet()

            // With no quick-craft slots nothing could be shown, so the candidate search is
            // skipped.
            if (session.quickCraftSlots.isEmpty()) return options

            // Candidates must be non-air and pass canCraft for this player; custom items must also
            // stay clear of disabled-eco-recipes.
            val craftableCandidates = getAllCraftableItems(player)
                .filter { !it.type.isAir }
                .filter { canCraft(player, it) }
                .filter { item ->
                    val customItem = Items.getCustomItem(item)
                    // Only custom items face the disabled list; vanilla candidates always pass
                    // this filter.
                    if (customItem != null) {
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
                        !isDisabled
                    } else {
                        true
                    }
                }

            for (candidate in craftableCandidates) {
                val key = makeItemKey(candidate)
                // makeItemKey folds duplicates: two candidates with the same custom key, or with
                // the same material and display name, yield a single option.
                if (!seenKeys.add(key)) continue

                // A candidate without a recipe, or with an empty one, has nothing to consume and
                // is skipped.
                val recipeItems = getRecipe(candidate)?.takeIf { it.isNotEmpty() } ?: continue
                if (!hasRequiredMaterials(player, session, recipeItems)) continue

                // A custom item is shown as itself. For a vanilla item the recipe list is run
                // through the server's recipe matching as a grid, and the matched recipe's result
                // is shown so the stack carries that recipe's output amount; otherwise the
                // candidate is cloned.
                val resultItem = if (Items.getCustomItem(candidate) != null) {
                    candidate.clone()
                } else {
                    findMatchingRecipe(recipeItems)?.clone() ?: candidate.clone()
                }

                // The recipe stacks are cloned so the option keeps its own copies for the later
                // material check and consumption.
                options.add(QuickCraftOption(resultItem, recipeItems.map { it.clone() }))
                // Stops once every quick-craft slot has an option; the remaining candidates are
                // never checked.
                if (options.size >= session.quickCraftSlots.size) break
            }

            return options
        }

        /**
         * Checks whether inventory and crafting grid together hold every ingredient of recipe.
         * Entries are first summed into one need per ingredient: vanilla items by material name
         * alone, custom items by makeItemKey. For example three separate 1-plank entries become
         * one need of 3 OAK_PLANKS, met by 2 planks in the grid and 1 in the inventory.
         */
        fun hasRequiredMaterials(
            player: Player,
            session: CraftingSession,
            recipe: List<ItemStack>
        ): Boolean {
            val requiredByMaterial = linkedMapOf<String, Pair<ItemStack, Int>>()
            // Air entries stand for empty grid positions and need nothing.
            for (item in recipe.filter { !it.type.isAir }) {
                val isVanillaRecipe = Items.getCustomItem(item) == null
                val materialKey = if (isVanillaRecipe) item.type.name else makeItemKey(item)
                val current = requiredByMaterial[materialKey]
                if (current == null) {
                    // The template is kept at amount 1 because only its identity is used; the
                    // summed amount lives beside it in the pair.
                    val sample = item.clone().apply { amount = 1 }
                    requiredByMaterial[materialKey] = sample to item.amount
                } else {
                    requiredByMaterial[materialKey] = current.first to (current.second + item.amount)
                }
            }

            // A recipe made only of air needs nothing and passes.
            if (requiredByMaterial.isEmpty()) return true

            for ((_, pair) in requiredByMaterial) {
                val (template, requiredAmount) = pair
                val isVanillaRecipe = Items.getCustomItem(template) == null
                // Vanilla ingredients count any stack of the material whatever its meta; custom
                // ones need isSimilar, so everything but the amount must match.
                val available = if (isVanillaRecipe) {
                    countItemsByMaterialIncludingGrid(player, session, template.type)
                } else {
                    countSimilarItemsIncludingGrid(player, session, template)
                }
                if (available < requiredAmount) return false
            }

            return true
        }

        /**
         * Recomputes the quick-craft options and redraws every quick-craft slot. Does nothing when
         * the player has no session or the GUI has no quick-craft slots.
         */
        fun refreshQuickCraftSlots(player: Player) {
            val session = playerSessions[player.uniqueId] ?: return
            if (session.quickCraftSlots.isEmpty()) return

            val options = findQuickCraftOptions(player, session)
            // The old options are cleared first, so a slot left with filler maps to no option and
            // a click on it does nothing.
            session.quickCraftOptions.clear()

            // Options fill the slots in slot-list order; slots beyond the number of options get a
            // clone of QUICK_CRAFT_FILLER.
            session.quickCraftSlots.forEachIndexed { index, slot ->
                val option = options.getOrNull(index)
                if (option != null) {
                    session.inventory.setItem(slot, option.result.clone())
                    session.quickCraftOptions[slot] = option
                } else {
                    session.inventory.setItem(slot, QUICK_CRAFT_FILLER.clone())
                }
            }
        }
        /**
         * Removes each non-air recipe entry from the player's inventory alone, matching by
         * isSimilar. Entries are not merged, and when too few matching items exist the rest of
         * that entry stays unremoved.
         */
        fun consumePlayerMaterials(player: Player, recipe: List<ItemStack>) {
            recipe.filter { !it.type.isAir }.forEach { requiredItem ->
                var remainingToRemove = requiredItem.amount
                val inventory = player.inventory
                // Slots are scanned in index order, so earlier slots are emptied first.
                for (slot in 0 until inventory.size) {
                    val stack = inventory.getItem(slot) ?: continue
                    if (!stack.isSimilar(requiredItem)) continue
                    // Takes at most what the stack holds; e.g. needing 5 from a stack of 3 empties
                    // it and leaves 2 to take from later slots.
                    val removeNow = minOf(remainingToRemove, stack.amount)
                    stack.amount -= removeNow
                    if (stack.amount <= 0) {
                        inventory.setItem(slot, null)
                    } else {
                        inventory.setItem(slot, stack)
                    }
                    remainingToRemove -= removeNow
                    if (remainingToRemove <= 0) break
                }
            }
        }

        /**
         * Takes a recipe's ingredients from the crafting grid first and the player's inventory
         * second, so items placed in the grid are used before the player's own stock. Entries are
         * summed per ingredient with the same keys as hasRequiredMaterials, and the same match
         * rules decide which stacks count, so the check and the removal stay in step.
         */
        fun consumeMaterialsFromPlayerAndGrid(player: Player, session: CraftingSession, recipe: List<ItemStack>) {
            val inventory = player.inventory
            val gridInventory = session.inventory

            val requiredByItem = linkedMapOf<String, Triple<ItemStack, Int, Boolean>>()
            recipe.filter { !it.type.isAir }.forEach { item ->
                val isVanillaRecipe = Items.getCustomItem(item) == null
                val materialKey = if (isVanillaRecipe) item.type.name else makeItemKey(item)
                val existing = requiredByItem[materialKey]
                if (existing == null) {
                    // The Boolean records whether this ingredient is matched by material or by
                    // isSimilar in the removal loops below.
                    requiredByItem[materialKey] = Triple(item.clone(), item.amount, isVanillaRecipe)
                } else {
                    val next = Triple(existing.first, existing.second + item.amount, isVanillaRecipe)
                    requiredByItem[materialKey] = next
                }
            }

            for ((_, current) in requiredByItem) {
                val (template, requiredAmount, isVanillaRecipe) = current
                var remaining = requiredAmount
                if (remaining <= 0) continue

                // Grid slots are scanned in their list order.
                for (craftSlot in session.craftingSlots) {
                    val stack = gridInventory.getItem(craftSlot) ?: continue
                    val matches = if (isVanillaRecipe) stack.type == template.type else stack.isSimilar(template)
                    if (!matches) continue
                    val removeNow = minOf(remaining, stack.amount)
                    stack.amount -= removeNow
                    if (stack.amount <= 0) gridInventory.setItem(craftSlot, null) else gridInventory.setItem(craftSlot, stack)
                    remaining -= removeNow
                    if (remaining <= 0) break
                }

                // Grid stacks covered the whole need, so the inventory is not touched for this
                // ingredient.
                if (remaining <= 0) continue

                for (slot in 0 until inventory.size) {
                    val stack = inventory.getItem(slot) ?: continue
                    val matches = if (isVanillaRecipe) stack.type == template.type else stack.isSimilar(template)
                    if (!matches) continue
                    val removeNow = minOf(remaining, stack.amount)
                    stack.amount -= removeNow
                    if (stack.amount <= 0) inventory.setItem(slot, null) else inventory.setItem(slot, stack)
                    remaining -= removeNow
                    if (remaining <= 0) break
                }
            }
        }

        /**
         * addItem returns what did not fit, keyed by argument index; each leftover is dropped at
         * the player's location so nothing is lost when the inventory is full.
         */
        fun giveItemToPlayer(player: Player, item: ItemStack) {
            val inventory = player.inventory
            val left = inventory.addItem(item)
            if (left.isNotEmpty()) {
                left.values.forEach { leftover ->
                    player.world.dropItemNaturally(player.location, leftover)
                }
            }
        }

        /**
         * Sums the amounts of inventory stacks that are isSimilar to template, so the amount is
         * ignored but type and meta must match.
         */
        fun countSimilarItems(player: Player, template: ItemStack): Int =
            player.inventory.contents?.fold(0) { total, stack ->
                total + if (stack != null && stack.isSimilar(template)) stack.amount else 0
            } ?: 0

        /**
         * Sums the amounts of every inventory stack of the given material, ignoring meta such as
         * names or enchantments.
         */
        fun countItemsByMaterial(player: Player, material: Material): Int =
            player.inventory.contents?.fold(0) { total, stack ->
                total + if (stack != null && stack.type == material) stack.amount else 0
            } ?: 0

        /**
         * Adds matching grid stacks to the inventory count, since quick crafting may also take
         * from the grid.
         */
        private fun countSimilarItemsIncludingGrid(player: Player, session: CraftingSession, template: ItemStack): Int {
            val inInventory = countSimilarItems(player, template)
            val inGrid = session.craftingSlots.fold(0) { total, slot ->
                val stack = session.inventory.getItem(slot)
                total + if (stack != null && stack.isSimilar(template)) stack.amount else 0
            }
            return inInventory + inGrid
        }

        private fun countItemsByMaterialIncludingGrid(player: Player, session: CraftingSession, material: Material): Int {
            val inInventory = countItemsByMaterial(player, material)
            val inGrid = session.craftingSlots.fold(0) { total, slot ->
                val stack = session.inventory.getItem(slot)
                total + if (stack != null && stack.type == material) stack.amount else 0
            }
            return inInventory + inGrid
        }

        /**
         * Identity key used to merge and deduplicate stacks: a custom item's key, else the
         * material name plus the display name, e.g. a stick named Wand gives STICK:Wand.
         */
        fun makeItemKey(item: ItemStack): String {
            val customItem = Items.getCustomItem(item)
            if (customItem != null) return customItem.key.toString()
            val displayName = item.itemMeta?.let { if (it.hasDisplayName()) it.displayName else "" } ?: ""
            return "${item.type.name}:$displayName"
        }

        /**
         * Walks the server's registered recipes in iterator order and returns the result of the
         * first shaped or shapeless recipe that fits matrix, a row-major list of at least 9
         * stacks. Other recipe types are skipped. With only-plugin-recipes on, a match counts only
         * if its result's material name is in allowed-vanilla-items; otherwise the search goes on.
         * Returns null when nothing passes.
         */
        internal fun findMatchingRecipe(matrix: List<ItemStack>): ItemStack? {
            val onlyPluginRecipes = recipeBookPlugin.configYml.getBool("only-plugin-recipes")
            // Whitelist entries are upper-cased so config may write them in any case; material
            // names are compared in their upper-case enum form.
            val allowedVanillaItems = recipeBookPlugin.configYml.getStrings("allowed-vanilla-items").map { it.uppercase() }
            val recipeIterator = Bukkit.recipeIterator()
            while (recipeIterator.hasNext()) {
                val recipe = recipeIterator.next()
                when (recipe) {
                    is ShapedRecipe -> {
                        if (matchesShapedRecipe(matrix, recipe)) {
                            val result = recipe.result
                            if (!onlyPluginRecipes || (allowedVanillaItems.isNotEmpty() && allowedVanillaItems.contains(
                                    result.type.name
                                ))
                            ) {
                                return result
                            }
                        }
                    }
                    is ShapelessRecipe -> {
                        if (matchesShapelessRecipe(matrix, recipe)) {
                            val result = recipe.result
                            if (!onlyPluginRecipes || (allowedVanillaItems.isNotEmpty() && allowedVanillaItems.contains(
                                    result.type.name
                                ))
                            ) {
                                return result
                            }
                        }
                    }
                }
            }

            return null
        }

        /**
         * Slides the recipe's shape over every position where it fits in the 3x3 grid. A 2x2 shape
         * has offsets 0..1 on each axis, giving four placements; a 3x3 shape has only offset 0,0.
         */
        private fun matchesShapedRecipe(items: List<ItemStack>, recipe: ShapedRecipe): Boolean {
            val shape = recipe.shape
            val ingredientMap = recipe.choiceMap

            for (offsetY in 0..(3 - shape.size)) {
                for (offsetX in 0..(3 - shape[0].length)) {
                    if (matchesAtOffset(items, shape, ingredientMap, offsetX, offsetY)) {
                        return true
                    }
                }
            }

            return false
        }

        /**
         * Tests one placement of the shape: every grid cell inside the shape must pass its
         * ingredient choice, and every cell outside the shape, or under a blank in it, must be
         * air.
         */
        private fun matchesAtOffset(
            items: List<ItemStack>,
            shape: Array<String>,
            ingredientMap: Map<Char, RecipeChoice>,
            offsetX: Int,
            offsetY: Int
        ): Boolean {
            for (y in 0..2) {
                for (x in 0..2) {
                    // Row-major index: cell x=2, y=1 reads items[5].
                    val itemIndex = y * 3 + x
                    val item = items[itemIndex]

                    // Converts grid coordinates into shape coordinates; negative or too-large
                    // values fall outside the shape and expect air.
                    val recipeY = y - offsetY
                    val recipeX = x - offsetX

                    val expected = if (recipeY in shape.indices && recipeX in shape[recipeY].indices) {
                        val char = shape[recipeY][recipeX]
                        // A shape character missing from the choice map also yields null, so that
                        // cell must be empty.
                        if (char != ' ') ingredientMap[char] else null
                    } else {
                        null
                    }

                    if (!itemMatchesChoice(item, expected)) {
                        return false
                    }
                }
            }

            return true
        }

        /**
         * Matches when the grid's non-air stacks and the recipe's choices are equal in number and
         * each choice can be paired with its own stack. Pairing is first-fit: each choice takes
         * the first unused stack it accepts.
         */
        private fun matchesShapelessRecipe(items: List<ItemStack>, recipe: ShapelessRecipe): Boolean {
            val requiredChoices = recipe.choiceList.toMutableList()
            val presentItems = items.filter { it.type != Material.AIR }.toMutableList()

            // Counting first rejects extra or missing items without any pairing work; e.g. four
            // ingredients in the grid never match a three-choice recipe.
            if (requiredChoices.size != presentItems.size) return false

            // used marks stacks already paired, so one stack cannot satisfy two choices.
            val used = BooleanArray(presentItems.size)
            for (choice in requiredChoices) {
                var pairedIndex = -1
                for (i in presentItems.indices) {
                    if (!used[i] && choice.test(presentItems[i])) {
                        pairedIndex = i
                        break
                    }
                }
                if (pairedIndex == -1) {
                    return false
                }
                used[pairedIndex] = true
            }

            return true
        }

        /**
         * A null choice means the cell must be empty; a non-null choice never accepts air.
         */
        private fun itemMatchesChoice(item: ItemStack, choice: RecipeChoice?): Boolean {
            if (choice == null) return item.type == Material.AIR
            if (item.type == Material.AIR) return false
            return choice.test(item)
        }

        private fun getItemVariants(material: Material): List<String> {
            val base = material.name
            val variants = mutableListOf(base)
            
            if (base.endsWith("_BLOCK")) {
                variants.add(base.removeSuffix("_BLOCK"))
            } else {
                val blockVariant = "${base}_BLOCK"
                if (Material.matchMaterial(blockVariant) != null) {
                    variants.add(blockVariant)
                }
            }
            
            return variants
        }

        private fun isItemAllowed(
            disabledEcoRecipes: Set<String>,
            onlyPluginRecipes: Boolean,
            allowedVanillaItems: Set<String>,
            item: ItemStack
        ): Boolean {
            val customItem = Items.getCustomItem(item)
            if (customItem != null) {
                val itemKey = customItem.key.toString()
                return !disabledEcoRecipes.contains(itemKey)
            }

             if (onlyPluginRecipes) {
                 if (allowedVanillaItems.isEmpty()) return false
                 
                 val variants = getItemVariants(item.type)
                 return variants.any { allowedVanillaItems.contains(it) }
             }

             return true
         }
     }

    /**
     * Runs at HIGHEST so its cancellations and slot edits have the later say over lower-priority
     * listeners.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    fun onInventoryClick(event: InventoryClickEvent) {
        // Clicks not made by a player, made outside any inventory, or made by a player with no
        // session are ignored.
        val player = event.whoClicked as? Player ?: return
        val clickedInventory = event.clickedInventory ?: return
        val session = playerSessions[player.uniqueId] ?: return

        val inventory = session.inventory
        
        // Only acts when this session's GUI is the open top inventory.
        if (event.view.topInventory != inventory) return
        
        // Double-click collecting gathers matching stacks from the whole view, which could pull
        // items out of the result or quick-craft display slots, so it is refused outright.
        if (event.click == ClickType.DOUBLE_CLICK || event.action == InventoryAction.COLLECT_TO_CURSOR) {
            event.isCancelled = true
            return
        }
        
        // A click in the player's own inventory while the GUI is open. Shift-click is handled by
        // hand so items move only into grid slots, never into the result, quick-craft or other GUI
        // slots.
        if (clickedInventory == player.inventory) {
            if (event.click.isShiftClick && event.currentItem != null) {
                val itemToMove = event.currentItem!!
                if (itemToMove.type != Material.AIR) {
                    // First tops up the first grid stack that is similar and not full. E.g. a grid
                    // stack of 60 with max 64 and 10 being moved: 4 go in and the source is cut to
                    // 6. Only one grid slot is filled per click.
                    for (craftingSlot in session.craftingSlots) {
                        val slotItem = inventory.getItem(craftingSlot)
                        if (slotItem != null && slotItem.isSimilar(itemToMove) && slotItem.amount < slotItem.maxStackSize) {
                            val space = slotItem.maxStackSize - slotItem.amount
                            val toAdd = minOf(itemToMove.amount, space)
                            slotItem.amount += toAdd
                            inventory.setItem(craftingSlot, slotItem)
                            val remainingAmount = itemToMove.amount - toAdd
                            if (remainingAmount > 0) {
                                val newItem = itemToMove.clone()
                                newItem.amount = remainingAmount
                                event.currentItem = newItem
                            } else {
                                event.currentItem = null
                            }
                            // The result and quick-craft slots are refreshed at once, since the
                            // event is cancelled and the change is already applied.
                            updateCraftingResult(player, session)
                            refreshQuickCraftSlots(player)
                            event.isCancelled = true
                            return
                        }
                    }
                    // With no stack to merge into, the whole moved stack goes into the first empty
                    // grid slot.
                    for (craftingSlot in session.craftingSlots) {
                        val slotItem = inventory.getItem(craftingSlot)
                        if (slotItem == null || slotItem.type == Material.AIR) {
                            inventory.setItem(craftingSlot, itemToMove.clone())
                            event.currentItem = null
                            updateCraftingResult(player, session)
                            refreshQuickCraftSlots(player)
                            event.isCancelled = true
                            return
                        }
                    }
                    // The grid has no room, so the click is cancelled and the default shift-move
                    // cannot put the item in another GUI slot.
                    event.isCancelled = true
                    return
                }
            }
            
            // Plain clicks in the player inventory go through; the quick-craft options depend on
            // inventory contents, which change only after this event, so they are recomputed on
            // the next tick.
            Bukkit.getScheduler().runTask(recipeBookPlugin, Runnable {
                refreshQuickCraftSlots(player)
            })
            return
        }
        
        // Clicks in any other inventory of the view are left alone.
        if (clickedInventory != inventory) return
        
        val slot = event.slot
        
        // The result slot is never taken by the default action; crafting is done by hand below.
        if (slot == session.resultSlot) {
            event.isCancelled = true
            
            // The result is recomputed before it is read, so it reflects the grid as it is now
            // rather than the last drawn display.
            updateCraftingResult(player, session)
            val result = inventory.getItem(session.resultSlot)
            
            if (result != null && result.type != Material.AIR) {
                val customItem = Items.getCustomItem(result)
                val disabledEcoRecipes = recipeBookPlugin.configYml.getStrings("disabled-eco-recipes")
                
                // A disabled custom result is not crafted; here only an exact key in
                // disabled-eco-recipes blocks it.
                if (customItem != null && disabledEcoRecipes.contains(customItem.key.toString())) {
                    return
                }
                
                // getRecipe supplies the ingredient list; with no recipe the click does nothing.
                val recipeItems = getRecipe(result) ?: return
                val isEcoRecipe = isEcoRecipe(result, recipeItems)
                
                val now = System.currentTimeMillis()
                val lastTime = lastCraftTime[player.uniqueId] ?: 0L
                
                // A second result-slot click within 100 ms is ignored, and the timestamp is stored
                // only for clicks that pass this check.
                if (now - lastTime < 100) {
                    return
                }
                
                lastCraftTime[player.uniqueId] = now
                
                // Shift-left and shift-right craft repeatedly into the inventory; every other
                // click type crafts once onto the cursor.
                val isShiftClick = event.click == ClickType.SHIFT_LEFT || event.click == ClickType.SHIFT_RIGHT
                if (isShiftClick) {
                    craftMultiple(player, session, result, recipeItems, isEcoRecipe)
                } else {
                    craftSingle(player, session, result, recipeItems, isEcoRecipe)
                }
            }
            return
        }

        // Quick-craft slots hold display items; the click is cancelled and turned into a craft of
        // the option stored for that slot.
        if (session.quickCraftSlots.contains(slot)) {
            event.isCancelled = true
            handleQuickCraftClick(player, session, slot)
            return
        }
        
        // The back button, when the GUI has one, plays its click sound, runs its commands as the
        // player and closes the GUI.
        session.backSlot?.let { backSlot ->
            if (slot == backSlot) {
                val backCfg = recipeBookPlugin.configYml.getSubsectionOrNull("global-quick-craft-gui.buttons.back")
                backCfg?.getStringOrNull("click_sound")?.let { token ->
                    makesound(token)?.let { sound -> player.playSound(sound) }
                }

                // Both a commands list and a single command key are read, blanks dropped, and run
                // in that order.
                val commands = mutableListOf<String>()
                backCfg?.getStrings("commands")?.let { list ->
                    commands.addAll(list.filter { it.isNotBlank() })
                }
                backCfg?.getStringOrNull("command")?.let { cmd ->
                    if (cmd.isNotBlank()) commands.add(cmd)
                }

                commands.forEach { command ->
                    Bukkit.dispatchCommand(player, command)
                }

                // Closing fires onInventoryClose, which hands the grid items back and ends the
                // session.
                player.closeInventory()
                return
            }
        }

        // Any other GUI slot is decoration and cannot be taken.
        if (slot !in session.craftingSlots) {
            event.isCancelled = true
            return
        }
        
        // Grid clicks go through; the result and quick-craft slots are updated on the next tick,
        // after the server has applied the click to the grid.
        Bukkit.getScheduler().runTask(recipeBookPlugin, Runnable {
            updateCraftingResult(player, session)
            refreshQuickCraftSlots(player)
        })
    }

    /**
     * Crafts the option stored for a quick-craft slot. Materials are checked again because the
     * inventory may have changed since the slots were drawn; when they fall short, the player may
     * get a message and the slots are redrawn.
     */
    private fun handleQuickCraftClick(player: Player, session: CraftingSession, slot: Int) {
        val option = session.quickCraftOptions[slot] ?: return

        val now = System.currentTimeMillis()
        // Cooldowns are per slot, so a click on one quick-craft slot does not delay another.
        val playerCooldowns = quickCraftCooldowns.getOrPut(player.uniqueId) { mutableMapOf() }
        val lastTime = playerCooldowns[slot] ?: 0L
        if (now - lastTime < QUICK_CRAFT_COOLDOWN_MS) {
            return
        }

        if (!hasRequiredMaterials(player, session, option.recipe)) {
            if (recipeBookPlugin.langYml.getBool("message-settings.craft-insufficient")) {
                player.sendMessage(recipeBookPlugin.langYml.getFormattedString("messages.craft-insufficient"))
            }
            refreshQuickCraftSlots(player)
            return
        }

        // Materials leave the grid first, then the inventory; the result goes to the inventory
        // with any overflow dropped.
        consumeMaterialsFromPlayerAndGrid(player, session, option.recipe)
        giveItemToPlayer(player, option.result.clone())
        // The cooldown starts only after a successful craft, so a failed attempt can be retried at
        // once.
        playerCooldowns[slot] = now

        val resultCfg = recipeBookPlugin.configYml.getSubsectionOrNull("global-quick-craft-gui.buttons.result")
        val successSound = resultCfg?.getStringOrNull("success_sound")?.let { makesound(it) }
        if (successSound != null) player.playSound(successSound)

        if (recipeBookPlugin.langYml.getBool("message-settings.craft-success")) {
            val msg = recipeBookPlugin.langYml.getFormattedString("messages.craft-success")
            // When the result has no display name, the material name fills %item%.
            player.sendMessage(msg.replace("%item%", option.result.itemMeta?.takeIf { it.hasDisplayName() }?.displayName ?: option.result.type.name))
        }

        // The options are redrawn since the materials just spent may rule some of them out.
        refreshQuickCraftSlots(player)
    }
    
    /**
     * Crafts one result onto the cursor; when the cursor cannot take it, the method returns
     * without any change.
     */
    private fun craftSingle(player: Player, session: CraftingSession, result: ItemStack, recipeItems: List<ItemStack>, isEcoRecipe: Boolean) {
        if (!canReceiveResultOnCursor(player, result)) {
            return
        }

        val inventory = session.inventory
        
        // For an eco recipe the ingredient list is positional, index i matching the i-th crafting
        // slot. Each slot whose material matches and holds enough loses the listed amount; other
        // slots are left as they are.
        if (isEcoRecipe) {
            recipeItems.forEachIndexed { index, requiredItem ->
                if (requiredItem.type != Material.AIR) {
                    val slot = session.craftingSlots[index]
                    val currentItem = inventory.getItem(slot)
                    // Requiring the full amount before removing leaves a short slot untouched
                    // rather than partly used.
                    if (currentItem != null && currentItem.type == requiredItem.type && currentItem.amount >= requiredItem.amount) {
                        val remaining = currentItem.amount - requiredItem.amount
                        if (remaining <= 0) {
                            inventory.setItem(slot, null)
                        } else {
                            val newItem = currentItem.clone()
                            newItem.amount = remaining
                            inventory.setItem(slot, newItem)
                        }
                    }
                }
            }
        } else {
            // For a vanilla craft consumeMaterials works out how much each slot loses.
            consumeMaterials(session, 1)
        }

        // Cursor first, then the result and quick-craft slots are redrawn from the reduced grid.
        placeResultOnCursor(player, result)
        updateCraftingResult(player, session)
        refreshQuickCraftSlots(player)

        val resultCfg = recipeBookPlugin.configYml.getSubsectionOrNull("global-quick-craft-gui.buttons.result")
        resultCfg?.getStringOrNull("success_sound")?.let { token ->
            makesound(token)?.let { sound -> player.playSound(sound) }
        }
    }

    /**
     * An empty cursor takes anything; otherwise the result must stack with it and the sum must
     * fit, e.g. 62 on the cursor plus a 4-item result is refused at max stack 64.
     */
    private fun canReceiveResultOnCursor(player: Player, result: ItemStack): Boolean {
        val cursor = player.itemOnCursor
        if (cursor.type == Material.AIR) return true
        if (!cursor.isSimilar(result)) return false
        return cursor.amount + result.amount <= cursor.maxStackSize
    }

    /**
     * canReceiveResultOnCursor must have passed first; this adds the result amount to a similar
     * cursor stack without checking the limit again.
     */
    private fun placeResultOnCursor(player: Player, result: ItemStack) {
        val cursor = player.itemOnCursor
        if (cursor.type == Material.AIR) {
            player.setItemOnCursor(result.clone())
            return
        }

        val updatedCursor = cursor.clone()
        updatedCursor.amount += result.amount
        player.setItemOnCursor(updatedCursor)
    }
    
    /**
     * Shift-click crafting: repeats single crafts into the player's inventory until the result no
     * longer fits, the grid runs out, or the round limit is reached.
     */
    private fun craftMultiple(player: Player, session: CraftingSession, result: ItemStack, recipeItems: List<ItemStack>, isEcoRecipe: Boolean) {
        var craftedCount = 0
        // Round limit from a stack of 64: a result of 4 items allows 16 rounds, a result of 1
        // allows 64.
        val maxCrafts = 64 / result.amount
        val inventory = session.inventory
        
        if (isEcoRecipe) {
            for (i in 0 until maxCrafts) {
                val testResult = result.clone()
                testResult.amount = result.amount
                
                // Пробное добавление: проверяем, поместится ли результат в инвентарь
                val remaining = player.inventory.addItem(testResult)
                if (remaining.isNotEmpty()) {
                    // Only the part that went in is taken back, so the player's own items stay.
                    player.inventory.removeItem(result.clone().apply { amount = result.amount - remaining.values.sumOf { it.amount } })
                    break
                }
                // The trial stack is taken back before the grid is checked, so it is only added
                // for real after the ingredients are removed.
                player.inventory.removeItem(testResult)
                
                // Checks every positional ingredient against its crafting slot by material and
                // amount before any is removed, so a round takes either all its ingredients or
                // none.
                val canCraftMore = recipeItems.withIndex().all { (index, requiredItem) ->
                    if (requiredItem.type == Material.AIR) return@all true
                    val slot = session.craftingSlots[index]
                    val currentItem = inventory.getItem(slot)
                    currentItem != null && currentItem.type == requiredItem.type && currentItem.amount >= requiredItem.amount
                }
                
                if (!canCraftMore) {
                    break
                }
                
                // Every ingredient passed the check above, so each listed slot loses its full
                // listed amount.
                recipeItems.forEachIndexed { index, requiredItem ->
                    if (requiredItem.type != Material.AIR) {
                        val slot = session.craftingSlots[index]
                        val currentItem = inventory.getItem(slot)
                        if (currentItem != null && currentItem.type == requiredItem.type) {
                            val remaining = currentItem.amount - requiredItem.amount
                            if (remaining <= 0) {
                                inventory.setItem(slot, null)
                            } else {
                                val newItem = currentItem.clone()
                                newItem.amount = remaining
                                inventory.setItem(slot, newItem)
                            }
                        }
                    }
                }
                
                // The result is added only once its ingredients have left the grid.
                player.inventory.addItem(testResult)
                craftedCount++
                updateCraftingResult(player, session)
            }
        } else {
            for (i in 0 until maxCrafts) {
                val testResult = result.clone()
                testResult.amount = result.amount
                
                // Пробное добавление: проверяем, поместится ли результат в инвентарь
                val remaining = player.inventory.addItem(testResult)
                if (remaining.isNotEmpty()) {
                    // Only the part that went in is taken back, so the player's own items stay.
                    player.inventory.removeItem(result.clone().apply { amount = result.amount - remaining.values.sumOf { it.amount } })
                    break
                }
                player.inventory.removeItem(testResult)
                
                // canCraft re-runs the vanilla recipe search on the current grid, so the loop
                // stops as soon as the remaining items stop forming a recipe.
                if (!canCraft(session)) {
                    break
                }
                
                consumeMaterials(session, 1)
                player.inventory.addItem(testResult)
                craftedCount++
                updateCraftingResult(player, session)
            }
        }

        // The sound and the quick-craft refresh happen only when at least one round succeeded.
        if (craftedCount > 0) {
            val resultCfg = recipeBookPlugin.configYml.getSubsectionOrNull("global-quick-craft-gui.buttons.result")
            resultCfg?.getStringOrNull("success_sound")?.let { token ->
                makesound(token)?.let { sound -> player.playSound(sound) }
            }
            refreshQuickCraftSlots(player)
        }
    }
    
    /**
     * A result counts as an eco craft only when it is a custom item, the recipe list has all 9
     * positions, and its key is not disabled in any of the three spellings. Anything else goes
     * down the vanilla path.
     */
    private fun isEcoRecipe(result: ItemStack, recipeItems: List<ItemStack>): Boolean {
        val customItem = Items.getCustomItem(result) ?: return false
        
        val disabledEcoRecipes = recipeBookPlugin.configYml.getStrings("disabled-eco-recipes")
        val itemKey = customItem.key.toString()
        val isDisabled = disabledEcoRecipes.contains(itemKey) || 
                         disabledEcoRecipes.contains(itemKey.replace("ecoitems:", "eco:")) ||
                         disabledEcoRecipes.contains(itemKey.replace("eco:", "ecoitems:"))
        
        return recipeItems.size == 9 && !isDisabled
    }
    
    /**
     * True when the grid still matches a server recipe under the whitelist rules in
     * findMatchingRecipe.
     */
    private fun canCraft(session: CraftingSession): Boolean {
        val items = getCraftingMatrix(session)
        val result = findMatchingRecipe(items)
        return result != null
    }
    
    /**
     * Removes amount crafts' worth from the grid. With a matching recipe, getRecipeMatrix gives 1
     * for each slot the recipe uses and 0 for the rest, so used slots lose amount items and extra
     * slots keep theirs. When getCurrentRecipe returns null, every non-empty grid slot loses
     * amount items.
     */
    private fun consumeMaterials(session: CraftingSession, amount: Int) {
        val items = getCraftingMatrix(session)
        val recipe = getCurrentRecipe(items)
        val inventory = session.inventory
        
        if (recipe != null) {
            val requiredItems = getRecipeMatrix(recipe, items)
            
            session.craftingSlots.forEachIndexed { index, slot ->
                val item = inventory.getItem(slot)
                if (item != null && item.type != Material.AIR) {
                    // E.g. with amount 1 a slot marked 1 drops from 5 to 4, while a slot marked 0
                    // stays at 5.
                    val requiredAmount = requiredItems[index] * amount
                    item.amount -= requiredAmount
                    if (item.amount <= 0) {
                        inventory.setItem(slot, null)
                    } else {
                        inventory.setItem(slot, item)
                    }
                }
            }
        } else {
            session.craftingSlots.forEach { slot ->
                val item = inventory.getItem(slot)
                if (item != null && item.type != Material.AIR) {
                    item.amount -= amount
                    if (item.amount <= 0) {
                        inventory.setItem(slot, null)
                    } else {
                        inventory.setItem(slot, item)
                    }
                }
            }
        }
    }
    
    /**
     * Finds the server recipe for the current grid, returning null when the grid matches an eco
     * recipe that is not disabled; consumeMaterials then takes from each occupied slot instead of
     * following a vanilla layout.
     */
    private fun getCurrentRecipe(items: List<ItemStack>): Recipe? {
        val onlyPluginRecipes = recipeBookPlugin.configYml.getBool("only-plugin-recipes")
        val allowedVanillaItems = recipeBookPlugin.configYml.getStrings("allowed-vanilla-items").map { it.uppercase() }
        val enforceVanillaWhitelist = onlyPluginRecipes && allowedVanillaItems.isNotEmpty()
        val disabledEcoRecipes = recipeBookPlugin.configYml.getStrings("disabled-eco-recipes")

        // 1) Если сочетание совпадает с незапрещённым Eco-рецептом — ванильный рецепт не ищем
        val ecoRecipe = recipesBiMap.values.firstOrNull { recipe ->
            if (recipe.parts.size != 9) return@firstOrNull false
            // An eco recipe matches only when all 9 parts match position by position: an
            // EmptyTestableItem needs air, and any other part needs a non-air stack it accepts.
            recipe.parts.withIndex().all { (i, part) ->
                val item = items[i]
                when (part) {
                    is EmptyTestableItem -> item.type == Material.AIR
                    else -> item.type != Material.AIR && part.test(item)
                }
            }
        }
        if (ecoRecipe != null) {
            // An eco output that is not a custom item does not block the vanilla search.
            val customItem = Items.getCustomItem(ecoRecipe.output)
            if (customItem != null) {
                val itemKey = customItem.key.toString()
                // The disabled check here uses exact keys and the eco:/ecoitems: swap only.
                val isDisabled = disabledEcoRecipes.contains(itemKey) || 
                                 disabledEcoRecipes.contains(itemKey.replace("ecoitems:", "eco:")) ||
                                 disabledEcoRecipes.contains(itemKey.replace("eco:", "ecoitems:"))
                if (!isDisabled) {
                    return null
                }
            }
        }

        // 2) Иначе — проверяем ванильные рецепты, с учётом whitelist
        val recipeIterator = Bukkit.recipeIterator()
        while (recipeIterator.hasNext()) {
            val recipe = recipeIterator.next()
            when (recipe) {
                is ShapedRecipe -> {
                    if (matchesShapedRecipe(items, recipe)) {
                        // Same whitelist rule as findMatchingRecipe: a match whose result is not
                        // allowed lets the search go on.
                        if (!onlyPluginRecipes || (allowedVanillaItems.isNotEmpty() && allowedVanillaItems.contains(recipe.result.type.name))) {
                            return recipe
                        }
                    }
                }
                is ShapelessRecipe -> {
                    if (matchesShapelessRecipe(items, recipe)) {
                        if (!onlyPluginRecipes || (allowedVanillaItems.isNotEmpty() && allowedVanillaItems.contains(recipe.result.type.name))) {
                            return recipe
                        }
                    }
                }
            }
        }
        return null
    }
    
    /**
     * Marks with 1 every grid cell that a recipe ingredient occupies, so consumeMaterials takes
     * one item from each; cells left at 0 keep their stacks.
     */
    private fun getRecipeMatrix(recipe: Recipe, currentMatrix: List<ItemStack>): IntArray {
        val matrix = IntArray(9) { 0 }
        
        when (recipe) {
            is ShapedRecipe -> {
                val shape = recipe.shape
                val ingredientMap = recipe.choiceMap
                
                // Uses the first fitting placement, tried in the same order as
                // matchesShapedRecipe, and maps each non-blank shape cell back to its grid index.
                for (offsetY in 0..(3 - shape.size)) {
                    for (offsetX in 0..(3 - shape[0].length)) {
                        if (matchesAtOffset(currentMatrix, shape, ingredientMap, offsetX, offsetY)) {
                            for (y in shape.indices) {
                                for (x in shape[y].indices) {
                                    val char = shape[y][x]
                                    if (char != ' ' && ingredientMap.containsKey(char)) {
                                        // E.g. a 2x2 shape at offsetX 1, offsetY 0: shape cell
                                        // (0,0) is grid index 1 and shape cell (1,1) is grid index
                                        // 5.
                                        val matrixIndex = (y + offsetY) * 3 + (x + offsetX)
                                        matrix[matrixIndex] = 1
                                    }
                                }
                            }
                            return matrix
                        }
                    }
                }
            }
            is ShapelessRecipe -> {
                // Shapeless: each choice marks the first unused non-air stack it accepts, the same
                // first-fit pairing as matchesShapelessRecipe.
                val requiredChoices = recipe.choiceList.toMutableList()
                val presentItems = currentMatrix.withIndex().filter { it.value.type != Material.AIR }
                val usedItems = mutableSetOf<Int>()
                
                for (choice in requiredChoices) {
                    for ((index, item) in presentItems) {
                        if (index !in usedItems && choice.test(item)) {
                            matrix[index] = 1
                            usedItems.add(index)
                            break
                        }
                    }
                }
            }
        }
        
        return matrix
    }
    
    /**
     * Sets the result slot from the grid. A matching eco recipe wins and is shown as a clone of
     * its output; if disabled, the slot is emptied and no vanilla recipe is tried. Without a
     * custom eco match the vanilla search decides, and results outside the plugin-only whitelist
     * leave the slot empty.
     */
    internal fun updateCraftingResult(player: Player, session: CraftingSession) {
        val inventory = session.inventory
        val items = getCraftingMatrix(session)
        val onlyPluginRecipes = recipeBookPlugin.configYml.getBool("only-plugin-recipes")
        val allowedVanillaItems = recipeBookPlugin.configYml.getStrings("allowed-vanilla-items").map { it.uppercase() }
        val disabledEcoRecipes = recipeBookPlugin.configYml.getStrings("disabled-eco-recipes")

        // Eco recipes are tried in recipesBiMap value order, and the first full positional match
        // is used.
        val ecoRecipe = recipesBiMap.values.firstOrNull { recipe ->
            if (recipe.parts.size != 9) return@firstOrNull false
            recipe.parts.withIndex().all { (i, part) ->
                val item = items[i]
                when (part) {
                    is EmptyTestableItem -> item.type == Material.AIR
                    else -> item.type != Material.AIR && part.test(item)
                }
            }
        }
        if (ecoRecipe != null) {
            val customItem = Items.getCustomItem(ecoRecipe.output)
            if (customItem != null) {
                val itemKey = customItem.key.toString()
                // Same disabled-key rules as in findQuickCraftOptions, including the eco:name
                // suffix form.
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
                if (isDisabled) {
                    inventory.setItem(session.resultSlot, ItemStack(Material.AIR))
                } else {
                    inventory.setItem(session.resultSlot, ecoRecipe.output.clone())
                }
                return
            }
        }
        // Only reached when no eco recipe matched, or when its output is not a custom item.
        val result = findMatchingRecipe(items)
        if (result != null) {
            // With plugin-only mode on, a result whose material is not listed leaves the slot
            // empty.
            if (onlyPluginRecipes && (allowedVanillaItems.isEmpty() || !allowedVanillaItems.contains(result.type.name))) {
                inventory.setItem(session.resultSlot, ItemStack(Material.AIR))
                return
            }
            inventory.setItem(session.resultSlot, result)
        } else {
            inventory.setItem(session.resultSlot, ItemStack(Material.AIR))
        }
    }
    
    /**
     * Hands each grid stack back to the player, dropping what does not fit, then forgets the
     * session and the player's quick-craft cooldowns, so later events for this player are ignored
     * until playerSessions holds them again.
     */
    @EventHandler
    fun onInventoryClose(event: InventoryCloseEvent) {
        val player = event.player as? Player ?: return
        val session = playerSessions[player.uniqueId] ?: return
        
        val inventory = session.inventory
        session.craftingSlots.forEach { slot ->
            val item = inventory.getItem(slot)
            if (item != null && item.type != Material.AIR) {
                val playerInventory = player.inventory
                val remaining = playerInventory.addItem(item)
                if (remaining.isNotEmpty()) {
                    remaining.values.forEach { 
                        player.world.dropItemNaturally(player.location, it)
                    }
                }
            }
        }

        playerSessions.remove(player.uniqueId)
        quickCraftCooldowns.remove(player.uniqueId)
    }
    
    /**
     * A drag touching only grid slots and the player's inventory proceeds and triggers a recompute
     * next tick. A drag touching any other GUI slot is cancelled whole.
     */
    @EventHandler
    fun onInventoryDrag(event: InventoryDragEvent) {
        val player = event.whoClicked as? Player ?: return
        val session = playerSessions[player.uniqueId] ?: return
        
        val inventory = event.inventory
        // Only drags whose top inventory is this session's GUI are checked; others proceed
        // untouched.
        if (inventory == session.inventory) {
            // Raw slots below the GUI's size are its own slots; the rest are the player's.
            val isAllowedDrag = event.newItems.keys.all { it >= inventory.size || it in session.craftingSlots }
            if (isAllowedDrag) {
                Bukkit.getScheduler().runTask(recipeBookPlugin, Runnable {
                    updateCraftingResult(player, session)
                    refreshQuickCraftSlots(player)
                })
            } else {
                event.isCancelled = true
            }
        }
    }
    
    /**
     * Returns one entry per crafting slot in slot order, with empty slots as AIR. The matchers
     * read the list as a row-major 3x3 grid, so a grid cut to fewer slots is padded with AIR.
     */
    private fun getCraftingMatrix(session: CraftingSession): List<ItemStack> {
        val items = mutableListOf<ItemStack>()
        val inventory = session.inventory
        
        session.craftingSlots.forEach { slot ->
            val item = inventory.getItem(slot) ?: ItemStack(Material.AIR)
            items.add(item)
        }
        while (items.size < 9) items.add(ItemStack(Material.AIR))
        
        return items
    }
}
