// Stand-in for Paper's org.bukkit.entity.HumanEntity and Player: an operator with an inventory, a
// cursor and an open view. click() and drag() do what a client's clicks do on a server, firing the
// same events; messages and sounds are printed on the console.
package org.bukkit.entity

import net.kyori.adventure.sound.Sound
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.Server
import org.bukkit.command.CommandSender
import org.bukkit.event.inventory.ClickType
import org.bukkit.event.inventory.CraftItemEvent
import org.bukkit.event.inventory.InventoryAction
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.event.inventory.InventoryDragEvent
import org.bukkit.event.inventory.InventoryOpenEvent
import org.bukkit.event.inventory.PrepareItemCraftEvent
import org.bukkit.event.player.PlayerRecipeDiscoverEvent
import org.bukkit.inventory.CraftingInventory
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryView
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.PlayerInventory
import java.util.UUID

interface HumanEntity : CommandSender {
    val inventory: PlayerInventory
}

class Player(override val name: String, override val server: Server) : HumanEntity {
    /**
     * A new random UUID per player object; on a server a player keeps one UUID across joins.
     */
    val uniqueId: UUID = UUID.randomUUID()
    override val inventory = PlayerInventory()
    val world get() = server.world
    val location get() = Location(world)
    val messages = mutableListOf<String>()
    val sounds = mutableListOf<String>()
    var openView: InventoryView? = null
        private set
    private val discovered = linkedSetOf<NamespacedKey>()
    val discoveredRecipes: Set<NamespacedKey> get() = discovered.toSet()

    var itemOnCursor = ItemStack(Material.AIR)
        private set

    fun setItemOnCursor(item: ItemStack?) {
        itemOnCursor = item?.clone() ?: ItemStack(Material.AIR)
    }

    override fun sendMessage(message: String) {
        messages.add(message)
        println("[chat] $message")
    }

    override fun playSound(sound: Sound) {
        sounds.add(sound.name().asString())
        println("[sound] ${sound.name().asString()}")
    }

    /**
     * Every check passes here; on a server even an operator lacks permissions whose default is
     * false.
     */
    override fun hasPermission(permission: String) = true

    /**
     * Unlike Bukkit's discoverRecipe, this fires no PlayerRecipeDiscoverEvent; only awardRecipe
     * does.
     */
    fun discoverRecipe(key: NamespacedKey) = discovered.add(key)

    fun undiscoverRecipe(key: NamespacedKey) = discovered.remove(key)

    /** The server's own discovery, which plug-ins may cancel. */
    fun awardRecipe(key: NamespacedKey) {
        val event = PlayerRecipeDiscoverEvent(this, key)
        server.callEvent(event)
        if (!event.isCancelled) discovered.add(key)
    }

    fun openInventory(inventory: Inventory): InventoryView? {
        closeInventory()
        val view = InventoryView(inventory, this)
        val event = InventoryOpenEvent(view)
        server.callEvent(event)
        if (event.isCancelled) return null
        openView = view
        return view
    }

    /** The cursor and a workbench's matrix go back to the inventory, as on a server; what does not fit is dropped. */
    fun closeInventory() {
        val view = openView ?: return
        server.callEvent(InventoryCloseEvent(view))
        openView = null
        if (!itemOnCursor.type.isAir) give(itemOnCursor)
        setItemOnCursor(null)
        val top = view.topInventory
        if (top is CraftingInventory) {
            top.matrix.filterNotNull().forEach { give(it) }
        }
    }

    fun give(item: ItemStack) {
        inventory.addItem(item).values.forEach { world.dropItemNaturally(location, it) }
    }

    fun click(rawSlot: Int, click: ClickType) {
        val view = openView ?: return
        val top = view.topInventory
        if (top is CraftingInventory && rawSlot == 0) return craft(view, top, click)
        val action = when {
            click == ClickType.DOUBLE_CLICK -> InventoryAction.COLLECT_TO_CURSOR
            click.isShiftClick -> InventoryAction.MOVE_TO_OTHER_INVENTORY
            else -> InventoryAction.PICKUP_OR_PLACE
        }
        val event = InventoryClickEvent(view, rawSlot, click, action)
        server.callEvent(event)
        // A click whose view was closed or replaced while it was handled no longer applies.
        if (event.isCancelled || openView !== view) return
        val inventory = view.inventoryOf(rawSlot)
        val slot = view.slotOf(rawSlot)
        val current = inventory.getItem(slot)
        val cursor = itemOnCursor
        when {
            action == InventoryAction.COLLECT_TO_CURSOR -> if (!cursor.type.isAir) {
                for (from in listOf(top, view.bottomInventory)) {
                    for (index in 0 until from.size) {
                        val stack = from.getItem(index)?.takeIf { it.isSimilar(cursor) } ?: continue
                        val take = minOf(stack.amount, cursor.maxStackSize - cursor.amount)
                        cursor.amount += take
                        stack.amount -= take
                        from.setItem(index, stack)
                    }
                }
            }
            action == InventoryAction.MOVE_TO_OTHER_INVENTORY -> if (current != null) {
                val target = if (inventory == top) view.bottomInventory else top
                // With a workbench open, shift-clicking the player's own items does nothing here;
                // the game moves them between hotbar and main inventory.
                if (target !is CraftingInventory) inventory.setItem(slot, target.addItem(current)[0])
            }
            cursor.type.isAir -> {
                setItemOnCursor(current)
                inventory.setItem(slot, null)
            }
            current == null -> {
                inventory.setItem(slot, cursor)
                setItemOnCursor(null)
            }
            current.isSimilar(cursor) -> {
                val move = minOf(cursor.amount, current.maxStackSize - current.amount)
                current.amount += move
                cursor.amount -= move
                if (cursor.amount == 0) setItemOnCursor(null)
            }
            else -> {
                inventory.setItem(slot, cursor)
                setItemOnCursor(current)
            }
        }
        if (top is CraftingInventory) prepareCraft(view, top)
    }

    /** Spreads the cursor evenly over the slots that are empty or hold a similar stack. */
    fun drag(rawSlots: List<Int>) {
        val view = openView ?: return
        val cursor = itemOnCursor
        val targets = rawSlots.distinct().filter { view.inventoryOf(it).getItem(view.slotOf(it))?.isSimilar(cursor) ?: true }
        if (cursor.type.isAir || targets.isEmpty() || cursor.amount < targets.size) return
        val share = cursor.amount / targets.size
        val newItems = targets.associateWith { raw ->
            val old = view.inventoryOf(raw).getItem(view.slotOf(raw))?.amount ?: 0
            cursor.clone().also { it.amount = minOf(old + share, it.maxStackSize) }
        }
        val event = InventoryDragEvent(view, newItems)
        server.callEvent(event)
        if (event.isCancelled) return
        newItems.forEach { (raw, item) ->
            val inventory = view.inventoryOf(raw)
            cursor.amount -= item.amount - (inventory.getItem(view.slotOf(raw))?.amount ?: 0)
            inventory.setItem(view.slotOf(raw), item)
        }
        if (cursor.amount == 0) setItemOnCursor(null)
        val top = view.topInventory
        if (top is CraftingInventory) prepareCraft(view, top)
    }

    /** Matches the matrix against the server's recipes and lets plug-ins see the result. */
    private fun prepareCraft(view: InventoryView, top: CraftingInventory) {
        top.recipe = server.recipeIterator().asSequence().firstOrNull { it.matches(top.matrix) }
        top.result = top.recipe?.result
        server.callEvent(PrepareItemCraftEvent(view))
    }

    /** Taking the result uses one of each matrix item and puts the result on the cursor. */
    private fun craft(view: InventoryView, top: CraftingInventory, click: ClickType) {
        val result = top.result ?: return
        val recipe = top.recipe ?: return
        val event = CraftItemEvent(recipe, view, click)
        server.callEvent(event)
        val cursor = itemOnCursor
        if (event.isCancelled) return
        if (!cursor.type.isAir && (!cursor.isSimilar(result) || cursor.amount + result.amount > cursor.maxStackSize)) return
        (1..9).forEach { slot -> top.getItem(slot)?.let { it.amount -= 1; top.setItem(slot, it) } }
        setItemOnCursor(result.also { it.amount += if (cursor.type.isAir) 0 else cursor.amount })
        prepareCraft(view, top)
    }
}
