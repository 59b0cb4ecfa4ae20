/*
 * Looks up the Kotlin plugin's descriptor once, on first use, and derives its presence and version
 * from it; it also holds small collection, lazy and string helpers.
 */
package com.zendeno.integrations.idea.util

import com.intellij.ide.plugins.PluginManager
import com.intellij.openapi.extensions.PluginId

val kotlinPluginDescriptor by lazy {
    PluginManager.getPlugin(PluginId.getId("org.jetbrains.kotlin"))
}

val isKotlinPluginPresent by lazy {
    kotlinPluginDescriptor != null
}

val kotlinPluginVersion by lazy {
    kotlinPluginDescriptor?.version
}

/**
 * forEach returns Unit, so let hands back the receiver to allow chaining.
 */
fun <T, E : Collection<T>> E.onEach(block: (T) -> Unit): E {
    return forEach(block).let { this }
}

fun <T> createLazy(initializer: () -> T): SynchronizedLazy<T> {
    return SynchronizedLazy(initializer)
}

fun String.substringUntil(c: Char): String {
    val index = indexOf(c)
    // The delimiter is kept: "a.b" with '.' gives "a.", and a string without the character comes
    // back whole.
    return if (index < 0) this else substring(0, index + 1)
}
