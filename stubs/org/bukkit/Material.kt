// Stand-in for Paper's org.bukkit.Material: only the materials that the plug-in, its config and the
// console host name, with their stack sizes.
package org.bukkit

enum class Material(val maxStackSize: Int = 64) {
    AIR(0),
    OAK_LOG, OAK_PLANKS, STICK, CRAFTING_TABLE, CHEST, TORCH, COAL,
    WOODEN_PICKAXE(1),
    DIAMOND, REDSTONE, RED_DYE,
    BOOK, PAPER, ARROW, BARRIER,
    GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE;

    val isAir: Boolean get() = this == AIR

    /**
     * Spaces don't become underscores here, unlike Bukkit, so "oak planks" gives null.
     */
    companion object {
        /** Looks a material up by name, case-insensitively, with or without the minecraft: namespace. */
        fun matchMaterial(name: String): Material? =
            entries.firstOrNull { it.name == name.removePrefix("minecraft:").uppercase() }
    }
}
