/*
 * Names the two recording kinds, and each prints as its verbose label.
 */
package com.zendeno.integrations.commands

/**
 * Type of recording.
 */
@Suppress("unused")
enum class RecordingType(val verbose: String) {

    CPU("CPU"), MEMORY("memory");

    override fun toString() = verbose

}
