// Stand-in for eco's slot API (com.willfp.eco.core.gui.slot): Slot with its builder, ConfigSlot,
// FillerMask and MaskItems. Mask characters 1 to 9 take the mask items in order; others stay empty.
package com.willfp.eco.core.gui.slot

import com.willfp.eco.core.config.interfaces.Config
import com.willfp.eco.core.gui.menu.Menu
import com.willfp.eco.core.items.Items
import com.willfp.eco.core.items.TestableItem
import com.willfp.eco.core.items.builder.ItemStackBuilder
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack

open class Slot(internal val item: ItemStack, internal val handler: ((InventoryClickEvent, Slot, Menu) -> Unit)? = null) {
    class Builder(private val item: ItemStack) {
        private var handler: ((InventoryClickEvent, Slot, Menu) -> Unit)? = null

        fun onLeftClick(action: (InventoryClickEvent, Slot) -> Unit) = apply { handler = { event, slot, _ -> action(event, slot) } }

        fun onLeftClick(action: (InventoryClickEvent, Slot, Menu) -> Unit) = apply { handler = action }

        fun build() = Slot(item, handler)
    }

    companion object {
        fun builder(item: ItemStack) = Builder(item)
    }
}

/** A slot showing the item that its config section names. */
class ConfigSlot(config: Config) : Slot(ItemStackBuilder(Items.lookup(config.getString("item"))).build())

class MaskItems(val items: List<TestableItem>) {
    companion object {
        fun fromItemNames(names: Iterable<String>) = MaskItems(names.map { Items.lookup(it) })
    }
}

class FillerMask(private val items: MaskItems, vararg pattern: String) {
    private val pattern = pattern.toList()

    fun fill(inventory: Inventory) {
        pattern.forEachIndexed { row, line ->
            line.forEachIndexed { column, char ->
                val item = items.items.getOrNull(char - '1')?.takeIf { char in '1'..'9' } ?: return@forEachIndexed
                if (row * 9 + column < inventory.size) inventory.setItem(row * 9 + column, item.item)
            }
        }
    }
}
