/*
 * Sealed family of commands that carry a typed payload in data plus a mutable requestId. Graph
 * results, graph clears, probe names and error messages each fix T. Only the probe-name and error
 * variants pass a session id, so the others store an empty one, and only the error variant sets
 * requestId.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.data.MethodGraph
import com.zendeno.integrations.data.emptyMethodGraph

sealed class DataCommand<T>(@Serialize val data: T, sessionId: String? = null,
                            @Serialize var requestId: Int = 0) : Command(sessionId) {

    @Serialize
    class MethodGraphDataCommand(data: MethodGraph<*>, @Serialize val graphConfiguration: GraphConfiguration)
        : DataCommand<MethodGraph<*>>(data) {
        private constructor() : this(emptyMethodGraph, emptyGraphConfiguration)
    }


    @Serialize
    class ClearMethodGraphDataCommand(dataType: DataType) : DataCommand<DataType>(dataType) {
        private constructor() : this(DataType.CPU)
    }


    @Serialize
    class ProbeNameDataCommand(sessionId: String, probeDescriptors: List<ProbeDescriptor>)
        : DataCommand<List<ProbeDescriptor>>(probeDescriptors, sessionId) {
        private constructor() : this("", emptyList())
    }


    @Serialize
    class ErrorDataCommand(sessionId: String?, requestId: Int, message: String)
            : DataCommand<String>(message, sessionId, requestId) {
        /**
         * Error without session or request context: the session id becomes empty and requestId
         * stays 0.
         */
        constructor(message: String) : this(null, 0, message)

        private constructor() : this("")
    }
}
