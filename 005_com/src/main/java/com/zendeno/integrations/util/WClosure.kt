package com.zendeno.integrations.util

/**
 * Reads one line of a release file into the map: "key=value", split at the first '='; lines without '=' are
 * skipped and a later key overwrites an earlier one.
 */
class WClosure(private val properties: MutableMap<String, String>) : (String) -> Unit {
    override fun invoke(line: String) {
        val equalIndex = line.indexOf('=')
        if (equalIndex > -1) {
            properties[line.substring(0, equalIndex)] = line.substring(equalIndex + 1)
        }
    }
}
