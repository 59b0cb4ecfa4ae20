package com.zendeno.integrations

import java.util.Locale

/**
 * Operating system checks, system properties and debug output for the IDE integration code.
 */
object Diagnostics {
    private val osName: String = System.getProperty("os.name", "").lowercase(Locale.ROOT)

    fun isWindows(): Boolean = osName.startsWith("win")

    fun isMacOs(): Boolean = osName.startsWith("mac")

    fun getProperty(name: String): String? = System.getProperty(name)

    /**
     * Callers decide whether debugging is on; the message is built only here.
     */
    fun printDebug(message: () -> String) {
        System.err.println(message())
    }

    fun printDebugPair(pair: () -> Pair<String, Any?>) {
        val (key, value) = pair()
        System.err.println("$key $value")
    }
}
