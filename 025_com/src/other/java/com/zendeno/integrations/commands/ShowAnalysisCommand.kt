package com.zendeno.integrations.commands

import com.zendeno.integrations.data.MethodDescriptor

/**
 * Shows analysis data.
 */
@Serialize
@NeedsWindowActivation
class ShowAnalysisCommand(
    sessionId: String,
    @Serialize val dataType: DataType,
    @Serialize val analysisType: AnalysisType,
    @Serialize val methodDescriptor: MethodDescriptor,
) : Command(sessionId) {

    /**
     * This is a no-args constructor for deserialization purposes
     */
    @Suppress("UNUSED")
    private constructor() : this(
        "", DataType.CPU, AnalysisType.BACKTRACES, MethodDescriptor.UNKNOWN,
    )
}
