/*
 * Sealed family of requests for graph data tied to a session: CPU by thread status, allocation by
 * liveness and optional name selection, probe by probe name and thread status. Every construction
 * assigns requestId from the counter.
 */
package com.zendeno.integrations.commands

import java.util.concurrent.atomic.AtomicInteger

sealed class DataRequestCommand(sessionId: String) : Command(sessionId) {
    companion object {
        /**
         * AtomicInteger gives concurrent constructions distinct ids: the first is 1, then 2, and
         * so on.
         */
        private val nextId = AtomicInteger(1)
    }

    // Request ids come from one counter shared by all sessions.
    @Serialize
    val requestId = nextId.getAndIncrement()


    @Serialize
    class CpuGraphRequestCommand(sessionId: String, @Serialize val threadStatus: ThreadStatus)
        : DataRequestCommand(sessionId) {
        // Placeholder constructions also draw a request id, which advances the shared counter.
        private constructor() : this("", ThreadStatus.ALL)
    }


    @Serialize
    class AllocGraphRequestCommand(sessionId: String, @Serialize val liveness: Liveness,
            @Serialize val nameSelection: String?) : DataRequestCommand(sessionId) {
        private constructor() : this("", Liveness.LIVE, "")
    }


    @Serialize
    class ProbeGraphRequestCommand(sessionId: String, @Serialize val probeName: String,
            @Serialize val threadStatus: ThreadStatus) : DataRequestCommand(sessionId) {
        private constructor() : this("", "", ThreadStatus.ALL)
    }
}
