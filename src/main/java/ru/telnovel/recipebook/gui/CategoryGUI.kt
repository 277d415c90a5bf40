/*
 * Shared entry point for opening a category menu at a page.
 */
package ru.telnovel.recipebook.gui

import com.willfp.eco.core.gui.menu.Menu
import org.bukkit.entity.Player

interface CategoryGUI {
    fun open(player: Player, page: Int, prevMenu: Menu?)
}
