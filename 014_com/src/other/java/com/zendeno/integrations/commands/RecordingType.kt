/*
 * Two recording kinds whose toString gives the label, e.g. "memory".
 */
package com.zendeno.integrations.commands

enum class RecordingType(val verbose: String) {
    CPU("CPU"), MEMORY("memory");

    override fun toString() = verbose
}
