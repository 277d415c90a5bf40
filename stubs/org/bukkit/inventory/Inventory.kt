// Stand-in for Paper's inventories: org.bukkit.inventory.Inventory, PlayerInventory,
// CraftingInventory, InventoryHolder and InventoryView, with a server's stacking rules.
package org.bukkit.inventory

import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.event.inventory.InventoryType

interface InventoryHolder

open class Inventory(
    val size: Int,
    val title: String = "",
    val type: InventoryType = InventoryType.CHEST,
) {
    private val slots = arrayOfNulls<ItemStack>(size)

    val contents: Array<ItemStack?> get() = slots.copyOf()

    /** The stored stack itself, so a change to it shows in the inventory; null when empty. */
    fun getItem(index: Int): ItemStack? = slots[index]

    fun setItem(index: Int, item: ItemStack?) {
        slots[index] = item?.takeIf { !it.type.isAir && it.amount > 0 }?.clone()
    }

    /** Tops up similar stacks first, then fills empty slots; returns what did not fit by argument index. */
    fun addItem(vararg items: ItemStack): HashMap<Int, ItemStack> {
        val left = HashMap<Int, ItemStack>()
        items.forEachIndexed { index, item ->
            var rest = item.amount
            for (slot in 0 until size) {
                val stack = slots[slot] ?: continue
                if (rest == 0 || !stack.isSimilar(item)) continue
                val move = minOf(rest, stack.maxStackSize - stack.amount).coerceAtLeast(0)
                stack.amount += move
                rest -= move
            }
            for (slot in 0 until size) {
                if (rest == 0 || slots[slot] != null) continue
                val move = minOf(rest, item.maxStackSize)
                slots[slot] = item.clone().also { it.amount = move }
                rest -= move
            }
            if (rest > 0) left[index] = item.clone().also { it.amount = rest }
        }
        return left
    }

    /** Takes similar stacks up to each item's amount; returns what could not be taken by argument index. */
    fun removeItem(vararg items: ItemStack): HashMap<Int, ItemStack> {
        val left = HashMap<Int, ItemStack>()
        items.forEachIndexed { index, item ->
            var rest = item.amount
            for (slot in 0 until size) {
                val stack = slots[slot] ?: continue
                if (rest == 0 || !stack.isSimilar(item)) continue
                val take = minOf(rest, stack.amount)
                stack.amount -= take
                if (stack.amount == 0) slots[slot] = null
                rest -= take
            }
            if (rest > 0) left[index] = item.clone().also { it.amount = rest }
        }
        return left
    }

    fun all(material: Material): HashMap<Int, ItemStack> {
        val found = HashMap<Int, ItemStack>()
        slots.forEachIndexed { slot, stack -> if (stack?.type == material) found[slot] = stack }
        return found
    }
}

/** The 36 storage slots of a player. */
class PlayerInventory : Inventory(36, "Inventory", InventoryType.PLAYER)

/** A workbench: slot 0 is the result, 1 to 9 the matrix. */
class CraftingInventory(title: String) : Inventory(10, title, InventoryType.WORKBENCH) {
    /** The recipe that the matrix matched when it last changed. */
    var recipe: Recipe? = null

    var result: ItemStack?
        get() = getItem(0)
        set(value) = setItem(0, value)

    val matrix: List<ItemStack?> get() = (1..9).map { getItem(it) }
}

/** What a player has open: the top inventory's raw slots come first, then the player's 36. */
class InventoryView(val topInventory: Inventory, val player: Player) {
    /**
     * The player's inventory has only the 36 storage slots here, while Paper's also holds armour
     * and off-hand, 41 slots in all.
     */
    val bottomInventory: Inventory get() = player.inventory

    fun inventoryOf(rawSlot: Int) = if (rawSlot < topInventory.size) topInventory else bottomInventory

    /**
     * Maps raw slots straight onto player slots 0 to 35, while Paper puts the main rows, slots 9
     * to 35, before the hotbar, slots 0 to 8.
     */
    fun slotOf(rawSlot: Int) = if (rawSlot < topInventory.size) rawSlot else rawSlot - topInventory.size
}
