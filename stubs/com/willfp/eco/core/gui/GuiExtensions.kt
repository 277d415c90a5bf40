// Stand-in for eco's GUI helper (com.willfp.eco.core.gui): the player who clicked.
package com.willfp.eco.core.gui

import org.bukkit.entity.Player
import org.bukkit.event.inventory.InventoryClickEvent

val InventoryClickEvent.player: Player get() = whoClicked as Player
