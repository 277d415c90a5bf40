// Stand-in for eco's menu API (com.willfp.eco.core.gui.menu): a built menu opens a real inventory of
// its rows, mask first, then its slots. Clicks while it is open are cancelled and a left click is
// handed to the clicked slot's handler, as eco's own listener does.
package com.willfp.eco.core.gui.menu

import com.willfp.eco.core.gui.slot.FillerMask
import com.willfp.eco.core.gui.slot.Slot
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.inventory.ClickType
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryDragEvent
import org.bukkit.inventory.Inventory
import java.util.WeakHashMap

class Menu private constructor(
    private val rows: Int,
    private val title: String,
    private val mask: FillerMask?,
    private val slots: Map<Int, Slot>,
) {
    fun open(player: Player) {
        val inventory = Bukkit.createInventory(null, rows * 9, title)
        mask?.fill(inventory)
        slots.forEach { (index, slot) -> if (index in 0 until inventory.size) inventory.setItem(index, slot.item) }
        openMenus[inventory] = this
        player.openInventory(inventory)
    }

    internal fun click(event: InventoryClickEvent) {
        // Only a plain left click reaches a handler here; eco's slots can also take handlers for
        // right, shift and middle clicks.
        if (event.clickedInventory == event.view.topInventory && event.click == ClickType.LEFT) {
            slots[event.slot]?.handler?.invoke(event, slots.getValue(event.slot), this)
        }
    }

    /** Rows and columns are 1-based. */
    class Builder(private val rows: Int) {
        private var title = ""
        private var mask: FillerMask? = null
        private val slots = mutableMapOf<Int, Slot>()

        fun setTitle(title: String) = apply { this.title = title }

        fun setSlot(row: Int, column: Int, slot: Slot) = apply { slots[(row - 1) * 9 + column - 1] = slot }

        fun addComponent(row: Int, column: Int, component: Slot) = setSlot(row, column, component)

        fun setMask(mask: FillerMask) = apply { this.mask = mask }

        fun build() = Menu(rows, title, mask, slots.toMap())
    }

    companion object {
        internal val openMenus = WeakHashMap<Inventory, Menu>()

        fun builder(rows: Int) = Builder(rows)
    }
}

internal object MenuListener : Listener {
    @EventHandler
    fun onClick(event: InventoryClickEvent) {
        val menu = Menu.openMenus[event.view.topInventory] ?: return
        event.isCancelled = true
        menu.click(event)
    }

    @EventHandler
    fun onDrag(event: InventoryDragEvent) {
        if (Menu.openMenus.containsKey(event.view.topInventory)) event.isCancelled = true
    }
}
