/*
 * Builds and opens a paged menu that lists the parent category's member items, where a left click
 * on an item opens the matching sub-category's GUI. The layout comes from the config mask pattern:
 * every 'i' cell, in either case, is an item cell, and cells are filled row by row starting at
 * offset (page - 1) * per-page. The next and previous page buttons call open again with the
 * neighbouring page and the same prevMenu, so the back button keeps returning to the menu that
 * first opened this one. Config values are read again on every open.
 */
package ru.telnovel.recipebook.gui

import com.willfp.eco.core.config.interfaces.Config
import com.willfp.eco.core.gui.menu.Menu
import com.willfp.eco.core.gui.player
import com.willfp.eco.core.gui.slot.ConfigSlot
import com.willfp.eco.core.gui.slot.FillerMask
import com.willfp.eco.core.gui.slot.MaskItems
import com.willfp.eco.core.gui.slot.Slot
import com.willfp.eco.core.items.Items
import com.willfp.eco.core.items.builder.ItemStackBuilder
import net.kyori.adventure.sound.Sound
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import ru.telnovel.recipebook.category.RecipeCategory
import ru.telnovel.recipebook.makesound

class CategoryCategoryGUI(
    val config: Config,
    val parent: RecipeCategory,
) : CategoryGUI {

    /**
     * Items and categories share one index, so parsedCategories must have an entry at every index
     * used for an item; otherwise categories[counter] throws.
     */
    override fun open(player: Player, page: Int, prevMenu: Menu?) {
        val items: List<ItemStack> = parent.memberItems
        val categories: List<RecipeCategory?> = parent.parsedCategories

        val pattern = config.getStrings("mask.pattern")

        val menuBuilder = Menu.builder(pattern.size)
            .setTitle(config.getFormattedString("title").replace("%page%", page.toString()))

        // Rows and columns passed to setSlot start at 1, not 0.
        var rows = 1

        // Index of the first item on this page; with 6 item cells per page, page 3 starts at item
        // 12.
        var counter = (page - 1) * getPerPage()

        for (row in pattern) {
            var columns = 1
            for (char in row.toCharArray()) {
                if(char.equals('i', true)) {
                    if(counter < items.size) {
                        menuBuilder.setSlot(
                            rows,
                            columns,
                            slot(items[counter], categories[counter], makesound(config.getStringOrNull("buttons.slot.click_sound")))
                        )
                    }
                    // The counter also advances on cells past the end of the list, which are then
                    // left to the mask.
                    counter++
                }
                columns++
            }
            rows++
        }

        // The mask reuses the same pattern rows, so its height matches the row count given to
        // Menu.builder.
        val mask = FillerMask(MaskItems.fromItemNames(config.getStrings("mask.items")), *pattern.toTypedArray())

        menuBuilder.setMask(mask)

        // The back button is added only when its config section exists and there is a menu to
        // return to.
        if (config.getSubsectionOrNull("buttons.back") != null) {
            if (prevMenu != null) {
                menuBuilder.addComponent(
                    config.getInt("buttons.back.row"),
                    config.getInt("buttons.back.column"),
                    backSlot(prevMenu, makesound(config.getStringOrNull("buttons.back.click_sound")))
                )
            }
        }

        // Both page buttons are always placed; when a direction is unavailable they show their
        // inactive item instead.
        menuBuilder.setSlot(config.getInt("buttons.next-page.row"), config.getInt("buttons.next-page.column"), nextSlot(page, prevMenu, makesound(config.getStringOrNull("buttons.next-page.click_sound"))))

        menuBuilder.setSlot(config.getInt("buttons.prev-page.row"), config.getInt("buttons.prev-page.column"), prevSlot(page, prevMenu, makesound(config.getStringOrNull("buttons.prev-page.click_sound"))))

        for (slotConfig in config.getSubsections("custom-slots")) {
            menuBuilder.setSlot(
                slotConfig.getInt("row"),
                slotConfig.getInt("column"),
                ConfigSlot(slotConfig)
            )
        }

        val menu = menuBuilder.build()
        menu.open(player)
    }

    private fun backSlot(menu: Menu, sound: Sound?): Slot {
        return Slot.builder(
            ItemStackBuilder(Items.lookup(config.getString("buttons.back.item")))
                .addLoreLines(config.getFormattedStrings("buttons.back.lore"))
                .build()
        ).onLeftClick { event, _ ->
            menu.open(event.whoClicked as Player)

            if (sound != null)
                event.whoClicked.playSound(sound)

        }.build()
    }

    /**
     * Counts the item cells across all pattern rows; for example, the rows "xiiix" and "xiiix"
     * give 6 per page.
     */
    private fun getPerPage(): Int {
        val pattern = config.getStrings("mask.pattern")
        var iCount = 0

        for(row in pattern) {
            iCount += row.toCharArray().count { char ->
                char.equals('i', ignoreCase = true)
            }
        }
        return iCount
    }

    private fun getMaxPages(): Int {
        val max = parent.memberItems.size
        // Ceiling division: 13 items at 6 per page gives 2 + 1 = 3 pages.
        return max / getPerPage() + if (max % getPerPage() > 0) 1 else 0
    }

    private fun nextSlot(page: Int, prevMenu: Menu?, sound: Sound?): Slot {
        val nextActive = page < getMaxPages()

        val slot = Slot.builder(
            ItemStackBuilder(Items.lookup(config.getString("buttons.next-page.item.${nextActive.getActive()}")))
                .addLoreLines(config.getFormattedStrings("buttons.next-page.lore.${nextActive.getActive()}"))
                .build()
        )

        // The inactive variant gets no click handler, so clicking it does nothing.
        if (nextActive) {
            slot.onLeftClick { event, _ ->
                open(event.player, page + 1, prevMenu)

                if (sound != null)
                    event.player.playSound(sound)
            }
        }

        return slot.build()
    }

    private fun prevSlot(page: Int, prevMenu: Menu?, sound: Sound?): Slot {
        // Page 1 has nothing before it, so the button is active only from page 2 on.
        val prevActive = page > 1

        val slot = Slot.builder(
            ItemStackBuilder(Items.lookup(config.getString("buttons.prev-page.item.${prevActive.getActive()}")))
                .addLoreLines(config.getFormattedStrings("buttons.prev-page.lore.${prevActive.getActive()}"))
                .build()
        )

        if (prevActive) {
            slot.onLeftClick { event, _ ->
                open(event.player, page - 1, prevMenu)

                if (sound != null)
                    event.player.playSound(sound)
            }
        }

        return slot.build()
    }

    /**
     * Gives the config key suffix used to pick the active or inactive item and lore.
     */
    private fun Boolean.getActive() = if(this) "active" else "inactive"

    /**
     * The click opens the sub-category at page 1 with this menu as its prevMenu, so its back
     * button returns here; a null category throws at the !!.
     */
    private fun slot(item: ItemStack, category: RecipeCategory?, sound: Sound?): Slot {
        return Slot.builder(ItemStackBuilder(item.clone()).build())
            .onLeftClick { event, _, menu ->
                category!!.gui.open(event.player, 1, menu)

                if (sound != null)
                    event.player.playSound(sound)
            }
            .build()
    }
}
