/*
 * Builds a paged chest menu of the items in a RecipeCategory. Each item slot lists how many of
 * every recipe material the player has and needs, and a left click crafts one unit straight from
 * the inventory. open lays out the mask, fills the 'i' cells from the page offset, adds the back,
 * page and custom slots, and opens the menu. Page buttons and successful crafts call open again to
 * rebuild it. currentPage is set by every open call and read by the craft handler. A craft passes
 * a per-type count in checkMaterials and an isSimilar count in hasSimilarMaterials before anything
 * is removed or added.
 */
package ru.telnovel.recipebook.gui

import com.willfp.eco.core.config.interfaces.Config
import com.willfp.eco.core.gui.menu.Menu
import com.willfp.eco.core.gui.slot.ConfigSlot
import com.willfp.eco.core.gui.slot.FillerMask
import com.willfp.eco.core.gui.slot.MaskItems
import com.willfp.eco.core.gui.slot.Slot
import com.willfp.eco.core.items.Items
import com.willfp.eco.core.items.builder.ItemStackBuilder
import com.willfp.eco.core.items.builder.modify
import net.kyori.adventure.sound.Sound
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import ru.telnovel.recipebook.category.RecipeCategory
import ru.telnovel.recipebook.category.canCraft
import ru.telnovel.recipebook.category.getRecipe
import ru.telnovel.recipebook.recipeBookPlugin
import ru.telnovel.recipebook.makesound

/**
 * Layout, texts, items and sounds are read from config on each open call rather than cached, so
 * the menu always reflects the current config values.
 */
class QuickCraftGUI(
    val config: Config,
    val parent: RecipeCategory
) : CategoryGUI {

    /**
     * The craft click handler reads this to reopen the page most recently passed to open on this
     * instance.
     */
    private var currentPage = 1

    override fun open(player: Player, page: Int, prevMenu: Menu?) {
        currentPage = page

        // Fetched again on every open, so counts and order come from the category at that moment
        // for this player.
        val items = parent.getMemberItemsRecipes(player)

        val mask = config.getStrings("mask.pattern")

        // The menu has one row per pattern line, and %page% in the title becomes the requested
        // page number.
        val menuBuilder = Menu.builder(mask.size)
            .setTitle(config.getFormattedString("title")
                .replace("%page%", page.toString()))

        // Добавляем предметы в слоты
        var itemsPlaced = (page - 1) * getPerPage()

        // itemsPlaced starts at (page - 1) * perPage; for example, page 3 with 14 'i' cells begins
        // at list index 28. Rows and columns are 1-based, and every 'i' or 'I' cell consumes one
        // index in reading order.
        mask.forEachIndexed { row, line ->
            line.toCharArray().forEachIndexed { index, char ->
                val column = index + 1

                if (char.equals('i', true)) {
                    if (itemsPlaced < items.size) {
                        val item = items[itemsPlaced]
                        menuBuilder.setSlot(row + 1, column, slot(player, item, prevMenu, makesound(config.getStringOrNull("buttons.slot.click_sound"))))
                    }
                    // Also advances past the end of the list, so leftover 'i' cells on the last
                    // page get no item slot.
                    itemsPlaced++
                }
            }
        }

        // Проверка на наличие настройки кнопки "назад" в конфиге
        val backButtonEnabled = config.getSubsectionOrNull("buttons.back") != null
        // The back button needs both the config section and a menu to return to; when called
        // without prevMenu, no back button is shown.
        if (backButtonEnabled && prevMenu != null) {
            menuBuilder.addComponent(
                config.getInt("buttons.back.row"),
                config.getInt("buttons.back.column"),
                backSlot(prevMenu, makesound(config.getStringOrNull("buttons.back.click_sound")))
            )
        }

        // Добавляем маску
        val maskItemNames = config.getStrings("mask.items")
        // The filler mask uses the same pattern lines as the item placement above.
        val maskItems = MaskItems.fromItemNames(maskItemNames)
        menuBuilder.setMask(
            FillerMask(
                maskItems,
                *mask.toTypedArray()
            )
        )


        // Навигационные кнопки
        menuBuilder.setSlot(
            config.getInt("buttons.next-page.row"),
            config.getInt("buttons.next-page.column"),
            nextSlot(page, prevMenu, player, makesound(config.getStringOrNull("buttons.next-page.click_sound")))
        )
        // Like the next button, this is always placed; only its look and click behaviour depend on
        // whether it is active.
        menuBuilder.setSlot(
            config.getInt("buttons.prev-page.row"),
            config.getInt("buttons.prev-page.column"),
            prevSlot(page, prevMenu, makesound(config.getStringOrNull("buttons.prev-page.click_sound")))
        )

        // Each subsection supplies its own row and column and is rendered by ConfigSlot from that
        // subsection.
        val customSlots = config.getSubsections("custom-slots")

        for (cslot in customSlots) {
            menuBuilder.setSlot(
                cslot.getInt("row"),
                cslot.getInt("column"),
                ConfigSlot(cslot)
            )
        }

        // Builds a new menu object on every call, which is how page changes and post-craft
        // refreshes show updated lore.
        menuBuilder.build().open(player)
    }

    /**
     * Reopens the given menu for the clicker and then plays the optional sound; only left clicks
     * are handled.
     */
    private fun backSlot(menu: Menu, sound: Sound?): Slot = Slot.builder(
        ItemStackBuilder(
            Items.lookup(
                config.getString("buttons.back.item")
            )
        ).addLoreLines(config.getFormattedStrings("buttons.back.lore")).build()
    ).onLeftClick { event, _ ->
        val clicker = event.whoClicked as Player
        menu.open(clicker)
        if (sound != null) {
            clicker.playSound(sound)
        }
    }.build()

    /**
     * Counts 'i' or 'I' across all pattern lines, the same test open uses to place items.
     */
    private fun getPerPage(): Int {
        return config.getStrings("mask.pattern").sumOf { line ->
            line.count { it.equals('i', ignoreCase = true) }
        }
    }

    /**
     * Ceiling division. For example, 30 items at 14 per page gives 2 + 1 = 3 pages, while 0 items
     * gives 0.
     */
    private fun getMaxPages(player: Player): Int {
        val itemAmount = parent.getMemberItemsRecipes(player).size
        return (itemAmount / getPerPage()) + if (itemAmount % getPerPage() > 0) 1 else 0
    }

    /**
     * Active only when a later page exists. For example, on page 3 of 3 it shows the item and lore
     * under the .inactive keys and has no click handler.
     */
    private fun nextSlot(page: Int, prevMenu: Menu?, player: Player, sound: Sound?): Slot {
        val active = page < getMaxPages(player)

        val builder = Slot.builder(
            ItemStackBuilder(
                Items.lookup(
                    config.getString("buttons.next-page.item.${active.getActive()}")
                )
            ).addLoreLines(config.getFormattedStrings("buttons.next-page.lore.${active.getActive()}"))
                .build()
        )

        // Clicking reopens this GUI one page further with the same prevMenu, so the back target
        // survives paging.
        if (active) {
            builder.onLeftClick { event, _ ->
                val clicker = event.whoClicked as Player
                open(clicker, page + 1, prevMenu)
                if (sound != null) {
                    clicker.playSound(sound)
                }
            }
        }

        return builder.build()
    }

    /**
     * Active on every page after the first; page 1 shows the inactive variant with no click
     * action.
     */
    private fun prevSlot(page: Int, prevMenu: Menu?, sound: Sound?): Slot {
        val active = page > 1
        val builder = Slot.builder(
            ItemStackBuilder(
                Items.lookup(
                    config.getString("buttons.prev-page.item.${active.getActive()}")
                )
            ).addLoreLines(config.getFormattedStrings("buttons.prev-page.lore.${active.getActive()}"))
                .build()
        )

        if (active) {
            builder.onLeftClick { event, _ ->
                val clicker = event.whoClicked as Player
                open(clicker, page - 1, prevMenu)
                if (sound != null) {
                    clicker.playSound(sound)
                }
            }
        }
        return builder.build()
    }

    /**
     * Turns the active flag into the config key suffix used by both page buttons.
     */
    private fun Boolean.getActive(): String {
        return if (this) "active" else "inactive"
    }

    /**
     * Items with no recipe appear as a plain copy with no lore changes and no click handler.
     */
    private fun slot(player: Player, item: ItemStack, prevMenu: Menu?, sound: Sound?): Slot {
        // Получаем рецепт для предмета
        val recipeItems = getRecipe(item)
            ?: return Slot.builder(item.clone()).build()

        // Проверяем, каких материалов хватает для крафта
        val materialStatus = checkMaterials(player, recipeItems)

        val hasAllMaterials = materialStatus.all { (_, has, need) -> has >= need }

        // Строим лор (описание предмета) с указанием имеющихся ресурсов
        val loreLines = config.getFormattedStrings("buttons.slot.lore").toMutableList()
        // Only the first lore line containing %materials% is replaced, and any other text on that
        // line is dropped with it.
        val materialsIndex = loreLines.indexOfFirst { it.contains("%materials%") }

        if (materialsIndex != -1) {
            loreLines.removeAt(materialsIndex)

            // Отображаем только уникальные материалы из рецепта
            val materialLoreLines = materialStatus.map { (item, has, need) ->
                val itemColor = if (has >= need) "&a" else "&c"
                // Falls back to a readable type name; DIAMOND_SWORD becomes "Diamond sword". The
                // finished line reads like "&a  3/2 &7Diamond sword", green when the player has
                // enough and red otherwise.
                val itemName = if (item.hasItemMeta() && item.itemMeta.hasDisplayName()) {
                    item.itemMeta.displayName
                } else {
                    item.type.name.lowercase().replace("_", " ").replaceFirstChar { it.uppercase() }
                }
                "$itemColor  $has/$need &7$itemName"
            }

            // Inserts the material lines where the placeholder line was, keeping the configured
            // lore lines around them in order.
            loreLines.addAll(materialsIndex, materialLoreLines)
        }


        // Создаем слот с новым лором
        return Slot.builder(
            ItemStackBuilder(item.clone())
                .addLoreLines(loreLines)
                .build()
        ).onLeftClick { event, _, _ ->
            val clicker = event.whoClicked as Player
            // Each click crafts exactly one unit, whatever the stack amount of the displayed item.
            val itemToCraft = item.clone().modify {
                setAmount(1)
            }

            // Проверяем, может ли игрок скрафтить предмет
            if (!canCraft(clicker, itemToCraft)) {
                // Chat messages are gated by flags in langYml, while sounds depend only on the GUI
                // config keys being present.
                if (recipeBookPlugin.langYml.getBool("message-settings.craft-insufficient")) {
                    clicker.sendMessage(recipeBookPlugin.langYml.getFormattedString("messages.craft-insufficient"))
                }
                val failSound = makesound(config.getStringOrNull("buttons.slot.fail_sound"))
                if (failSound != null) {
                    clicker.playSound(failSound)
                }
                return@onLeftClick
            }

            // Проверяем наличие материалов
            val currentMaterialStatus = checkMaterials(clicker, recipeItems)
            // Re-checked at click time because the inventory may have changed since the lore was
            // built.
            val currentHasAllMaterials = currentMaterialStatus.all { (_, has, need) -> has >= need }

            if (!currentHasAllMaterials) {
                if (recipeBookPlugin.langYml.getBool("message-settings.craft-insufficient")) {
                    clicker.sendMessage(recipeBookPlugin.langYml.getFormattedString("messages.craft-insufficient"))
                }
                val failSound = makesound(config.getStringOrNull("buttons.slot.fail_sound"))
                if (failSound != null) {
                    clicker.playSound(failSound)
                }
            } else {
                // Выполняем крафт
                val crafted = craftItem(clicker, recipeItems, itemToCraft)

                // A false result here means the type counts passed but the isSimilar counts did
                // not.
                if (crafted) {
                    if (recipeBookPlugin.langYml.getBool("message-settings.craft-success")) {
                        clicker.sendMessage(
                            recipeBookPlugin.langYml.getFormattedString("messages.craft-success").replace("%item%", itemToCraft.itemMeta?.takeIf { it.hasDisplayName() }?.displayName ?: itemToCraft.type.name)
                        )
                    }
                    val successSound = makesound(config.getStringOrNull("buttons.slot.success_sound"))
                    if (successSound != null) {
                        clicker.playSound(successSound)
                    }

                    // Rebuilt so the material counts in the lore reflect the inventory after the
                    // craft, keeping the back target that the page was opened with.
                    open(clicker, currentPage, prevMenu)
                } else {
                    if (recipeBookPlugin.langYml.getBool("message-settings.craft-insufficient")) {
                        clicker.sendMessage(recipeBookPlugin.langYml.getFormattedString("messages.craft-insufficient"))
                    }
                    val failSound = makesound(config.getStringOrNull("buttons.slot.fail_sound"))
                    if (failSound != null) {
                        clicker.playSound(failSound)
                    }
                }
            }
            // The general click sound follows every outcome except the canCraft rejection, which
            // returns early.
            if (sound != null) {
                clicker.playSound(sound)
            }
        }.build()
    }

    /**
     * Groups materials by Material, ignoring meta. For example, two recipe entries of 1 IRON_INGOT
     * give a need of 2, and 5 iron ingots spread over slots give (first entry, 5, 2). Air entries
     * are skipped, and results follow the order in which each type first appears in the recipe.
     */
    private fun checkMaterials(player: Player, items: List<ItemStack>): List<Triple<ItemStack, Int, Int>> {
        // Группируем материалы по типу, чтобы всегда был один индикатор для типа
        val materialTypes = mutableMapOf<Material, MutableList<ItemStack>>()

        // Сначала собираем все материалы по типу
        items.filter { !it.type.isAir }
            .forEach { item ->
                materialTypes.getOrPut(item.type) { mutableListOf() }.add(item)
            }

        // Создаем список результатов, где каждый тип материала представлен один раз
        // с суммарным необходимым количеством
        return materialTypes.entries.map { (type, itemsOfType) ->
            // Берем первый предмет этого типа как представительный
            val representative = itemsOfType.first()
            // Суммируем необходимое количество
            val neededAmount = itemsOfType.sumOf { it.amount }
            // Проверяем, сколько у игрока этих предметов
            val hasAmount = player.inventory.all(type).values.sumOf { it.amount }

            Triple(representative, hasAmount, neededAmount)
        }
    }

    /**
     * A stricter check than checkMaterials. Entries are merged with isSimilar, so type and meta
     * must match while amount is ignored, and only inventory stacks similar to the entry count. A
     * renamed ingot counts toward the type total but not here.
     */
    private fun hasSimilarMaterials(player: Player, items: List<ItemStack>): Boolean {
        val required = mutableListOf<Pair<ItemStack, Int>>()
        items.filter { !it.type.isAir }
            .forEach { recipeItem ->
                val index = required.indexOfFirst { it.first.isSimilar(recipeItem) }
                if (index == -1) {
                    required.add(recipeItem to recipeItem.amount)
                } else {
                    required[index] = required[index].first to (required[index].second + recipeItem.amount)
                }
            }

        val inventory = player.inventory
        // Empty slots return null and are dropped, leaving only real stacks to compare.
        val contents = (0 until inventory.size).mapNotNull { inventory.getItem(it) }

        return required.all { (recipeItem, need) ->
            contents.filter { it.isSimilar(recipeItem) }.sumOf { it.amount } >= need
        }
    }

    /**
     * Both material checks run again right before any change, so nothing is removed unless both
     * pass.
     */
    private fun craftItem(player: Player, items: List<ItemStack>, result: ItemStack): Boolean {
        val materialStatus = checkMaterials(player, items)

        if (!materialStatus.all { (_, has, need) -> has >= need }) {
            return false
        }

        if (!hasSimilarMaterials(player, items)) {
            return false
        }

        // Удаляем материалы из инвентаря
        items.filter { !it.type.isAir }
            .forEach { recipeItem ->
                var remaining = recipeItem.amount
                // For each recipe entry, similar stacks are drained in slot order. For example, a
                // need of 5 with 3 in slot 0 and 10 in slot 4 clears slot 0 and leaves 8 in slot
                // 4.
                val inventory = player.inventory

                // Проходимся по всем предметам инвентаря
                for (i in 0 until inventory.size) {
                    val item = inventory.getItem(i) ?: continue

                    if (!item.isSimilar(recipeItem)) continue

                    val toRemove = minOf(remaining, item.amount)

                    // A partly used stack is written back with its reduced amount, and a fully
                    // used one empties the slot.
                    if (item.amount > toRemove) {
                        item.amount -= toRemove
                        inventory.setItem(i, item)
                    } else {
                        inventory.setItem(i, null)
                    }

                    remaining -= toRemove
                    if (remaining <= 0) break
                }
            }

        // Добавляем результат крафта
        val craftedItem = result.clone()

        // Проверяем, можно ли добавить предмет в стаки
        val inventory = player.inventory
        var remaining = craftedItem.amount

        // Existing similar stacks below their max size are topped up first; for example, a stack
        // of 63 with a max of 64 takes one unit.
        for (i in 0 until inventory.size) {
            val item = inventory.getItem(i) ?: continue

            if (!item.isSimilar(craftedItem)) continue
            if (item.amount >= item.maxStackSize) continue

            val canAdd = item.maxStackSize - item.amount
            val toAdd = minOf(remaining, canAdd)

            item.amount += toAdd
            inventory.setItem(i, item)

            remaining -= toAdd
            if (remaining <= 0) break
        }

        // Добавляем остальное в пустые слоты
        if (remaining > 0) {
            // Whatever did not fit into existing stacks goes through addItem, and the leftovers it
            // returns are dropped at the player's location.
            craftedItem.amount = remaining
            val remainingItems = inventory.addItem(craftedItem)

            // Если что-то не влезло, выбрасываем на пол
            if (remainingItems.isNotEmpty()) {
                remainingItems.values.forEach { excessItem ->
                    player.world.dropItemNaturally(player.location, excessItem)
                }
            }
        }

        // Returns true even when part of the result had to be dropped on the ground.
        return true
    }
}
