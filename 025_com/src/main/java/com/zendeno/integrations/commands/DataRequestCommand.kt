/*
 * Request commands that ask for graph data, each tied to a session. The variants cover CPU,
 * allocation and probe graphs. Each variant serializes its own filter fields and has a private
 * no-argument constructor that fills in placeholder values.
 */
package com.zendeno.integrations.commands

/**
 * The constructor is private, so only the classes nested here can extend this class.
 */
abstract class DataRequestCommand private constructor(sessionId: String): RequestCommand(sessionId) {

    @Serialize
    class CpuGraphRequestCommand(
            sessionId: String,
            @Serialize val threadStatus: ThreadStatus
    ): DataRequestCommand(sessionId) {

        @Suppress("UNUSED")
        private constructor(): this("", ThreadStatus.ALL)

    }

    @Serialize
    class AllocGraphRequestCommand(
            sessionId: String,
            @Serialize val liveness: Liveness,
            @Serialize val nameSelection: String?
    ): DataRequestCommand(sessionId) {

        /**
         * The placeholder sets nameSelection to an empty string, not null, even though the
         * property accepts null.
         */
        @Suppress("UNUSED")
        private constructor(): this("", Liveness.LIVE, "")

    }

    @Serialize
    class ProbeGraphRequestCommand(
            sessionId: String,
            @Serialize val probeName: String,
            @Serialize val threadStatus: ThreadStatus
    ): DataRequestCommand(sessionId) {

        @Suppress("UNUSED")
        private constructor(): this("", "", ThreadStatus.ALL)

    }

}
