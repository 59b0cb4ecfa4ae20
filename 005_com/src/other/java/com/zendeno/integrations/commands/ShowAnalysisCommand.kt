package com.zendeno.integrations.commands

import com.zendeno.integrations.data.MethodDescriptor

/**
 * Switch to a specific live recording view in ZendeNo, navigating to a particular method.
 */
@Serialize
@NeedsWindowActivation
class ShowAnalysisCommand(sessionId: String,
                          @Serialize val dataType: DataType,
                          @Serialize val analysisType: AnalysisType,
                          @Serialize val methodDescriptor: MethodDescriptor) : Command(sessionId) {

    /**
     * Placeholder data and analysis types plus UNKNOWN method, all replaced when deserialized.
     */
    @UtilityConstructor
    private constructor() : this("", DataType.CPU, AnalysisType.BACKTRACES, MethodDescriptor.UNKNOWN)

}
