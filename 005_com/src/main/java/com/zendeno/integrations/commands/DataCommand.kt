/*
 * A sealed family of commands that carry a typed payload in data, with an optional session id and
 * a mutable request id that defaults to 0. Each subclass fixes the payload type: a method graph
 * with its configuration, probe descriptors, a DataType to clear, or an error message. Because T
 * is declared out, any subclass fits a DataCommand<Any?> reference.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.data.MethodGraph
import com.zendeno.integrations.data.emptyMethodGraph

sealed class DataCommand<out T>(
    @Serialize val data: T,
    sessionId: String? = null,
    @Serialize var requestId: Int = 0
) : Command(sessionId)
{
    @Serialize
    class MethodGraphDataCommand(
        data: MethodGraph<*>,
        @Serialize val graphConfiguration: GraphConfiguration
    ) : DataCommand<MethodGraph<*>>(data)
    {
        @Suppress("unused")
        private constructor(): this(emptyMethodGraph, emptyGraphConfiguration)
    }

    @Serialize
    class ProbeNameDataCommand(sessionId: String, probeDescriptors: List<ProbeDescriptor>):
            DataCommand<List<ProbeDescriptor>>(probeDescriptors, sessionId)
    {
        @Suppress("unused")
        private constructor(): this("", emptyList())
    }

    @Serialize
    class ClearMethodGraphDataCommand(dataType: DataType):
            DataCommand<DataType>(dataType)
    {
        @Suppress("unused")
        private constructor(): this(DataType.CPU)
    }

    @Serialize
    class ErrorDataCommand(sessionId: String?, requestId: Int, message: String):
            DataCommand<String>(message, sessionId, requestId)
    {
        /**
         * The message-only form leaves the session id null and the request id 0.
         */
        constructor(message: String): this(null, 0, message)

        @Suppress("unused")
        private constructor(): this("")
    }
}
