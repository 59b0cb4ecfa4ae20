package com.zendeno.integrations.commands

/**
 * The type of a recording.
 */
enum class RecordingType(val verbose: String) {
    CPU("CPU"),
    /**
     * toString returns the lowercase verbose text, for example "memory".
     */
    MEMORY("memory");

    override fun toString() = verbose

}
