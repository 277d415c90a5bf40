// Stand-in for a Paper server running eco, an items plug-in and this plug-in, driven from the
// console: it starts the stand-in server, adds what the game and an items plug-in would hand in,
// enables the plug-in from its plugin.yml, joins one player, then reads lines until end of input.
package consolehost

import com.willfp.eco.core.items.CustomItem
import com.willfp.eco.core.items.Items
import com.willfp.eco.core.recipe.Recipes
import com.willfp.eco.core.recipe.recipes.CraftingRecipe
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.Server
import org.bukkit.entity.Player
import org.bukkit.event.inventory.ClickType
import org.bukkit.inventory.CraftingInventory
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.RecipeChoice.MaterialChoice
import org.bukkit.inventory.ShapedRecipe
import org.bukkit.inventory.ShapelessRecipe
import java.io.File

/** Starts a server whose plug-ins' data folders are under root, and joins one player. */
fun startServer(root: File): Player {
    val server = Server(root)
    fun vanilla(name: String, amount: Int = 1) = NamespacedKey("minecraft", name) to ItemStack(Material.matchMaterial(name)!!, amount)
    fun shaped(name: String, amount: Int, vararg shape: String, ingredients: Map<Char, Material>) {
        val (key, result) = vanilla(name, amount)
        val recipe = ShapedRecipe(key, result).shape(*shape)
        ingredients.forEach { (char, material) -> recipe.setIngredient(char, MaterialChoice(material)) }
        server.addRecipe(recipe)
    }
    val (planksKey, planks) = vanilla("oak_planks", 4)
    // The game's planks come from any oak log or oak wood, stripped or not; here only OAK_LOG.
    server.addRecipe(ShapelessRecipe(planksKey, planks).addIngredient(MaterialChoice(Material.OAK_LOG)))
    // The game takes any planks for these and coal or charcoal for torches; here only oak planks
    // and coal match.
    shaped("stick", 4, "P", "P", ingredients = mapOf('P' to Material.OAK_PLANKS))
    shaped("crafting_table", 1, "PP", "PP", ingredients = mapOf('P' to Material.OAK_PLANKS))
    shaped("wooden_pickaxe", 1, "PPP", " S ", " S ", ingredients = mapOf('P' to Material.OAK_PLANKS, 'S' to Material.STICK))
    shaped("torch", 4, "C", "S", ingredients = mapOf('C' to Material.COAL, 'S' to Material.STICK))
    shaped("chest", 1, "PPP", "P P", "PPP", ingredients = mapOf('P' to Material.OAK_PLANKS))
    // The game's book also needs one leather; here three paper alone make a book.
    server.addRecipe(ShapelessRecipe(NamespacedKey("minecraft", "book"), ItemStack(Material.BOOK))
        .addIngredient(MaterialChoice(Material.PAPER)).addIngredient(MaterialChoice(Material.PAPER)).addIngredient(MaterialChoice(Material.PAPER)))

    // The items plug-in's ruby: eight redstone around a diamond.
    val rubyKey = NamespacedKey("ecoitems", "ruby")
    val ruby = ItemStack(Material.RED_DYE).also { it.setItemMeta(it.itemMeta.apply { displayName = "\u00a7cRuby" }) }
    Items.registerCustomItem(rubyKey, CustomItem(rubyKey, { it.isSimilar(ruby) }, ruby))
    val redstone = Items.lookup("redstone")
    Recipes.register(CraftingRecipe(rubyKey, List(9) { if (it == 4) Items.lookup("diamond") else redstone }, ruby))

    server.loadPlugin()
    return server.createPlayer("Steve")
}

/** Runs one console line as the player or the console, then the scheduler's next tick. */
fun runLine(player: Player, line: String) {
    val words = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    val server = player.server
    when (words.firstOrNull()) {
        null, "#" -> {}
        "console" -> if (!server.dispatchCommand(server.console, words.drop(1).joinToString(" "))) println("[host] unknown command")
        "give" -> {
            val item = Items.lookup(words[1]).item
            if (item.type.isAir) println("[host] unknown item ${words[1]}")
            else player.give(item.also { it.amount = words.getOrNull(2)?.toInt() ?: 1 })
        }
        "click" -> player.click(words[1].toInt(), when (words.getOrNull(2)) {
            "shift" -> ClickType.SHIFT_LEFT
            "double" -> ClickType.DOUBLE_CLICK
            else -> ClickType.LEFT
        })
        "drag" -> player.drag(words.drop(1).map { it.toInt() })
        "workbench" -> player.openInventory(CraftingInventory("Crafting"))
        "close" -> player.closeInventory()
        "discover" -> player.awardRecipe(NamespacedKey.fromString(words[1]))
        "wait" -> Thread.sleep(words[1].toLong())
        "show" -> show(player)
        else -> if (words[0].startsWith("/")) {
            if (!server.dispatchCommand(player, line.trim().drop(1))) println("[host] unknown command")
        } else {
            println("[host] unknown line: $line")
        }
    }
    server.scheduler.tick()
}

private fun describe(raw: Int, item: ItemStack?) {
    if (item == null) return
    val meta = item.itemMeta
    println("$raw: ${item.type} x${item.amount}" + (meta.displayName?.let { " \"$it\"" } ?: ""))
    meta.lore.orEmpty().forEach { println("    $it") }
}

private fun show(player: Player) {
    val view = player.openView
    val offset = view?.topInventory?.size ?: 0
    println("view: " + (view?.topInventory?.title ?: "none"))
    view?.topInventory?.contents?.forEachIndexed { slot, item -> describe(slot, item) }
    val cursor = player.itemOnCursor
    println("cursor: " + if (cursor.type.isAir) "empty" else "${cursor.type} x${cursor.amount}")
    println("inventory:")
    player.inventory.contents.forEachIndexed { slot, item -> describe(offset + slot, item) }
    println("discovered: " + player.discoveredRecipes.joinToString(", "))
}

fun main() {
    val player = startServer(File("run"))
    println("[host] ${player.name} joined; reading lines")
    generateSequence(::readLine).forEach { runLine(player, it) }
}
