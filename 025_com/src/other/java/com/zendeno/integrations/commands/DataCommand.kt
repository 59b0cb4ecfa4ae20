/*
 * Commands that carry one typed data value, with an optional session id and request id. A null
 * session id becomes "" in the base class.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.data.MethodGraph
import com.zendeno.integrations.data.emptyMethodGraph

/**
 * A command that carries some data of type [T].
 */
@Suppress("ConvertSecondaryConstructorToPrimary")
abstract class DataCommand<out T> private constructor(
    @Serialize val data: T,
    sessionId: String? = null,
    /**
     * Defaults to 0.
     */
    @Serialize var requestId: Int = 0
): Command(sessionId) {

    @Serialize
    class MethodGraphDataCommand(
            data: MethodGraph<*>,
            @Serialize val graphConfiguration: GraphConfiguration
    ) : DataCommand<MethodGraph<*>>(data) {

        /**
         * Uses the shared empty graph and empty configuration values as placeholders.
         */
        private constructor(): this(emptyMethodGraph, emptyGraphConfiguration)

    }

    @Serialize
    class ClearMethodGraphDataCommand(dataType: DataType): DataCommand<DataType>(dataType) {

        private constructor(): this(DataType.CPU)

    }

    @Serialize
    class ProbeNameDataCommand(
            sessionId: String,
            probeDescriptors: List<ProbeDescriptor>
    ): DataCommand<List<ProbeDescriptor>>(probeDescriptors, sessionId) {

        private constructor(): this("", emptyList())

    }

    @Serialize
    class ErrorDataCommand(
            sessionId: String?,
            requestId: Int,
            message: String
    ): DataCommand<String>(message, sessionId, requestId) {

        /**
         * Builds an error that has only a message. The session id becomes "" and the request id is
         * 0.
         */
        constructor(message: String): this(null, 0, message)

        /**
         * Delegates to the message-only constructor, so the message is "".
         */
        private constructor(): this("")

    }

}
