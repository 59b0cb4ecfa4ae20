/*
 * Lists the two recording kinds, each printed as its readable label.
 */
package com.zendeno.integrations.commands

enum class RecordingType(val verbose: String) {

    CPU("CPU"),
    MEMORY("memory");

    override fun toString() = verbose
}
