/*
 * A sealed set of session-scoped requests, each for one graph kind: CPU by thread status,
 * allocations by liveness and an optional name selection, and probes by probe name and thread
 * status.
 */
package com.zendeno.integrations.commands

sealed class DataRequestCommand(sessionId: String) : RequestCommand(sessionId) {
    @Serialize
    class CpuGraphRequestCommand(
        sessionId: String,
        @Serialize val threadStatus: ThreadStatus
    ) : DataRequestCommand(sessionId)
    {
        @Suppress("unused")
        private constructor(): this("", ThreadStatus.ALL)
    }

    @Serialize
    class AllocGraphRequestCommand(
        sessionId: String,
        @Serialize val liveness: Liveness,
        @Serialize val nameSelection: String?
    ) : DataRequestCommand(sessionId)
    {
        @Suppress("unused")
        private constructor(): this("", Liveness.LIVE, "")
    }

    @Serialize
    class ProbeGraphRequestCommand(
        sessionId: String,
        @Serialize val probeName: String,
        @Serialize val threadStatus: ThreadStatus
    ) : DataRequestCommand(sessionId)
    {
        @Suppress("unused")
        private constructor(): this("", "", ThreadStatus.ALL)
    }
}
