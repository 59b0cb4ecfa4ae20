/*
 * Command asking for an analysis view of one method, chosen by data type, analysis type and method
 * descriptor.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.data.MethodDescriptor

@Serialize
@NeedsWindowActivation
class ShowAnalysisCommand(
    sessionId: String,
    @Serialize val dataType: DataType,
    @Serialize val analysisType: AnalysisType,
    @Serialize val methodDescriptor: MethodDescriptor,
) : Command(sessionId) {
    /**
     * Callable from outside only by reflection; fills empty session, CPU, BACKTRACES and the
     * UNKNOWN descriptor.
     */
    private constructor() : this("", DataType.CPU, AnalysisType.BACKTRACES, MethodDescriptor.UNKNOWN)
}
