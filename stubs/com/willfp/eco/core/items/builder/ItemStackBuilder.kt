// Stand-in for eco's ItemStackBuilder and the modify extension (com.willfp.eco.core.items.builder).
package com.willfp.eco.core.items.builder

import com.willfp.eco.core.config.interfaces.Config
import com.willfp.eco.core.items.TestableItem
import org.bukkit.inventory.ItemStack

class ItemStackBuilder(item: ItemStack) {
    private val item = item.clone()

    constructor(item: TestableItem) : this(item.item)

    fun addLoreLines(lines: List<String>) = apply {
        item.setItemMeta(item.itemMeta.also { it.lore = it.lore.orEmpty() + lines.map { line -> Config.format(line) } })
    }

    fun setAmount(amount: Int) = apply { item.amount = amount }

    fun build() = item.clone()
}

fun ItemStack.modify(builder: ItemStackBuilder.() -> Unit): ItemStack = ItemStackBuilder(this).apply(builder).build()
