// Stand-in for Paper's org.bukkit.plugin.Plugin.
package org.bukkit.plugin

import java.io.File

interface Plugin {
    val dataFolder: File
}
