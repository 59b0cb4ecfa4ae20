/*
 * Holds the settings for attaching to a remote session by host and port as a serializable command,
 * and converts them to a RemoteProfilingRequest. JvmOverloads also gives Java callers constructors
 * without the last two flags, which default to false.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.protocol.RemoteProfilingRequest
import java.io.File

/**
 * Request starting a remote profiling session. Compare [RemoteProfilingRequest].
 */
@Serialize
class RemoteProfilingCommand @NoApiAvailable @JvmOverloads constructor(newWindow: Boolean,
                                                         sessionName: String,
                                                         sourcePath: Array<File>?,
                                                         classPath: Array<File>?,
                                                         externalKey: String?,
                                                         @Serialize val host: String?,
                                                         @Serialize val port: Int,
                                                         @Serialize val skipStartupDialog: Boolean = false,
                                                         @Serialize val testRunner: Boolean = false) : AbstractProfilingCommand(newWindow, sessionName, sourcePath, classPath, externalKey) {

    /**
     * Serializer constructor with a null host, port 0 and both flags false.
     */
    @UtilityConstructor
    private constructor() : this(false, "", null, null, null, null, 0, false)

    /**
     * Only the values RemoteProfilingRequest takes are passed, so skipStartupDialog and testRunner
     * stay on this command; the id is set to sessionId.
     */
    override fun toLegacyRequest() = RemoteProfilingRequest(isNewWindow, sessionName, sourcePath, classPath, externalKey, host, port).apply { id = sessionId }

}
