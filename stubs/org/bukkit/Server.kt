// Stand-in for a Paper server (org.bukkit.Server): loads a plug-in from its plugin.yml, keeps the
// command map, the registered listeners, the server recipes and the scheduler, and dispatches events
// by priority as a server does.
package org.bukkit

import org.bukkit.command.CommandSender
import org.bukkit.command.ConsoleCommandSender
import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.inventory.Recipe
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler
import org.yaml.snakeyaml.Yaml
import java.io.File
import java.lang.reflect.Method

class Server(private val root: File) {
    val world = World()
    val console = ConsoleCommandSender(this)
    val scheduler = BukkitScheduler()
    val commandMap = mutableMapOf<String, (CommandSender, List<String>) -> Unit>()
    private val recipes = linkedMapOf<NamespacedKey, Recipe>()
    private val handlers = mutableListOf<Pair<Listener, Method>>()

    init {
        Bukkit.server = this
    }

    /** Reads plugin.yml from the class path, creates its main class and enables it. */
    fun loadPlugin(): JavaPlugin {
        val description: Map<String, Any> = javaClass.classLoader.getResourceAsStream("plugin.yml").use { Yaml().load(it) }
        val plugin = Class.forName(description["main"] as String).getDeclaredConstructor().newInstance() as JavaPlugin
        plugin.init(this, File(root, "plugins/${description["name"]}"))
        plugin.onEnable()
        return plugin
    }

    fun registerEvents(listener: Listener) {
        // Only public handler methods are found here; Bukkit also registers private ones.
        listener.javaClass.methods.filter { it.isAnnotationPresent(EventHandler::class.java) }
            .forEach { handlers.add(listener to it) }
    }

    /** Handlers of the event's own class run from LOWEST to MONITOR; ignoreCancelled ones skip a cancelled event. */
    fun callEvent(event: Event) {
        handlers.filter { it.second.parameterTypes[0] == event.javaClass }
            .sortedBy { it.second.getAnnotation(EventHandler::class.java).priority }
            .forEach { (listener, method) ->
                val annotation = method.getAnnotation(EventHandler::class.java)
                if (annotation.ignoreCancelled && (event as? Cancellable)?.isCancelled == true) return@forEach
                // An exception from a handler stops dispatch and reaches the caller here; Bukkit
                // logs it and goes on to the next handler.
                method.invoke(listener, event)
            }
    }

    fun dispatchCommand(sender: CommandSender, commandLine: String): Boolean {
        val words = commandLine.trim().removePrefix("/").split(" ").filter { it.isNotEmpty() }
        val command = commandMap[words.firstOrNull()?.lowercase()] ?: return false
        command(sender, words.drop(1))
        return true
    }

    fun addRecipe(recipe: Recipe): Boolean = recipes.put((recipe as Keyed).key, recipe) == null

    fun getRecipe(key: NamespacedKey): Recipe? = recipes[key]

    fun recipeIterator(): Iterator<Recipe> = recipes.values.toList().iterator()

    fun createPlayer(name: String) = Player(name, this)
}
