// Stand-in for Paper's org.bukkit.event.player.PlayerRecipeDiscoverEvent: the server fires it
// before a player discovers a recipe.
package org.bukkit.event.player

import org.bukkit.NamespacedKey
import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

class PlayerRecipeDiscoverEvent(val player: Player, val recipe: NamespacedKey) : Event(), Cancellable {
    override var isCancelled = false
}
