// Stand-in for eco's Config (com.willfp.eco.core.config.interfaces): dotted-path reads over a
// YAML tree. Formatted strings turn &-colour codes into section signs.
package com.willfp.eco.core.config.interfaces

import org.yaml.snakeyaml.Yaml
import java.io.File

open class Config(protected var values: Map<*, *>) {
    private fun get(path: String): Any? =
        path.split(".").fold(values as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }

    fun getBool(path: String) = get(path) as? Boolean ?: false

    fun getInt(path: String) = (get(path) as? Number)?.toInt() ?: 0

    fun getString(path: String) = getStringOrNull(path) ?: ""

    fun getStringOrNull(path: String) = get(path)?.toString()

    fun getStrings(path: String) = (get(path) as? List<*>)?.map { it.toString() } ?: emptyList()

    fun getFormattedString(path: String) = format(getString(path))

    fun getFormattedStrings(path: String) = getStrings(path).map { format(it) }

    fun getSubsectionOrNull(path: String) = (get(path) as? Map<*, *>)?.let { Config(it) }

    fun getSubsections(path: String) = (get(path) as? List<*>)?.filterIsInstance<Map<*, *>>()?.map { Config(it) } ?: emptyList()

    companion object {
        // Only &-codes become section signs here; eco's formatting also handles hex colours and
        // placeholders.
        fun format(text: String) = text.replace(Regex("&([0-9a-fk-or])"), "\u00a7$1")
    }
}

/** A config file in a plug-in's data folder; reload() reads it again. */
open class YamlConfig(private val file: File) : Config(emptyMap<String, Any>()) {
    fun reload() {
        values = file.reader().use { Yaml().load<Map<*, *>>(it) } ?: emptyMap<String, Any>()
    }
}

/** lang.yml: a message is the prefix and messages.<key>, formatted. */
class LangYml(file: File) : YamlConfig(file) {
    fun getMessage(key: String) = format(getString("messages.prefix") + getString("messages.$key"))
}
