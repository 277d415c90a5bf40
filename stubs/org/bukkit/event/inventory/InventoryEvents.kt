// Stand-in for Paper's inventory events (org.bukkit.event.inventory), fired by the stand-in server.
package org.bukkit.event.inventory

import org.bukkit.entity.HumanEntity
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.inventory.CraftingInventory
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryView
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.Recipe

enum class InventoryType { CHEST, PLAYER, WORKBENCH, CRAFTING }

enum class ClickType(val isShiftClick: Boolean = false) { LEFT, SHIFT_LEFT(true), SHIFT_RIGHT(true), DOUBLE_CLICK }

enum class InventoryAction { PICKUP_OR_PLACE, MOVE_TO_OTHER_INVENTORY, COLLECT_TO_CURSOR }

/** The inventory of an event is the view's top inventory. */
abstract class InventoryEvent(val view: InventoryView) : Event() {
    open val inventory: Inventory get() = view.topInventory
}

open class InventoryClickEvent(
    view: InventoryView,
    val rawSlot: Int,
    val click: ClickType,
    val action: InventoryAction,
) : InventoryEvent(view), Cancellable {
    override var isCancelled = false
    val whoClicked: HumanEntity get() = view.player
    /**
     * Never null here, even for a raw slot outside the view, where Paper gives null.
     */
    val clickedInventory: Inventory? get() = view.inventoryOf(rawSlot)
    val slot: Int get() = view.slotOf(rawSlot)

    var currentItem: ItemStack?
        get() = view.inventoryOf(rawSlot).getItem(slot)
        set(value) = view.inventoryOf(rawSlot).setItem(slot, value)
}

/**
 * The inventory of this event is typed Inventory here, while Paper's CraftItemEvent returns a
 * CraftingInventory.
 */
class CraftItemEvent(val recipe: Recipe, view: InventoryView, click: ClickType) :
    InventoryClickEvent(view, 0, click, InventoryAction.PICKUP_OR_PLACE)

class PrepareItemCraftEvent(view: InventoryView) : InventoryEvent(view) {
    override val inventory: CraftingInventory get() = view.topInventory as CraftingInventory
    val recipe: Recipe? get() = inventory.recipe
}

/** newItems holds each touched raw slot with the stack it will hold. */
class InventoryDragEvent(view: InventoryView, val newItems: Map<Int, ItemStack>) : InventoryEvent(view), Cancellable {
    override var isCancelled = false
    val whoClicked: HumanEntity get() = view.player
}

class InventoryOpenEvent(view: InventoryView) : InventoryEvent(view), Cancellable {
    override var isCancelled = false
    val player: HumanEntity get() = view.player
}

class InventoryCloseEvent(view: InventoryView) : InventoryEvent(view) {
    val player: HumanEntity get() = view.player
}
