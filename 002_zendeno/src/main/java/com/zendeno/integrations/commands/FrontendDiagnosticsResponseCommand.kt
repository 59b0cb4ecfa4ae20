/*
 * Defines a serializable command that carries a list of FrontendWindowInfo entries and can print
 * them to standard output.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.data.FrontendWindowInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("frontendDiagnosticsResponse")
class FrontendDiagnosticsResponseCommand(
    val frontendWindowInfos: List<FrontendWindowInfo>
) : Command() {

    /**
     * Prints a header, the entry count, then each entry prefixed by its zero-based index; an empty
     * list prints only the header and a count of 0.
     */
    fun print() {
        println("Frontend diagnostics:")
        println("Window count: ${frontendWindowInfos.size}")
        frontendWindowInfos.forEachIndexed { index, windowInfo ->
            println("[${index}]: $windowInfo")
        }
    }

}
