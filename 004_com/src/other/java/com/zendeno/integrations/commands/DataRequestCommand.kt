/*
 * Groups three graph data requests, for CPU, allocation and probe data. Because the class is
 * sealed, these are its only subclasses. Each one gets a requestId from RequestCommand and carries
 * its own filter.
 */
package com.zendeno.integrations.commands

sealed class DataRequestCommand(sessionId: String) : RequestCommand(sessionId) {

    @Serialize
    class CpuGraphRequestCommand(
        sessionId: String,
        @Serialize val threadStatus: ThreadStatus
    ) : DataRequestCommand(sessionId) {
        /**
         * The placeholder uses an empty session ID and ThreadStatus.ALL.
         */
        private constructor() : this("", ThreadStatus.ALL)
    }

    @Serialize
    class AllocGraphRequestCommand(
        sessionId: String,
        @Serialize val liveness: Liveness,
        @Serialize val nameSelection: String?
    ) : DataRequestCommand(sessionId) {
        /**
         * The placeholder nameSelection is empty, though the field also accepts null.
         */
        private constructor() : this("", Liveness.LIVE, "")
    }

    @Serialize
    class ProbeGraphRequestCommand(
        sessionId: String,
        @Serialize val probeName: String,
        @Serialize val threadStatus: ThreadStatus
    ) : DataRequestCommand(sessionId) {
        /**
         * The placeholder has an empty session ID and probe name, and ThreadStatus.ALL.
         */
        private constructor() : this("", "", ThreadStatus.ALL)
    }
    
}
