// Stand-in for Paper's org.bukkit.NamespacedKey and org.bukkit.Keyed.
package org.bukkit

/**
 * Any text is accepted; Bukkit rejects invalid characters.
 */
data class NamespacedKey(val namespace: String, val key: String) {
    override fun toString() = "$namespace:$key"

    companion object {
        /** Parses "namespace:key"; a bare key gets the minecraft namespace. */
        fun fromString(text: String): NamespacedKey =
            if (":" in text) NamespacedKey(text.substringBefore(":"), text.substringAfter(":"))
            else NamespacedKey("minecraft", text)
    }
}

interface Keyed {
    val key: NamespacedKey
}
