// Stand-in for Paper's org.bukkit.World and org.bukkit.Location: a drop is reported on the console.
package org.bukkit

import org.bukkit.inventory.ItemStack

class Location(val world: World)

class World {
    val drops = mutableListOf<ItemStack>()

    /**
     * Returns no Item entity, unlike Bukkit.
     */
    fun dropItemNaturally(location: Location, item: ItemStack) {
        drops.add(item.clone())
        println("[drop] ${item.type} x${item.amount}")
    }
}
