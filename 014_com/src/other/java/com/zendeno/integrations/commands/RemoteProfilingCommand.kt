/*
 * Command that attaches profiling to a program at a host and port and converts itself to a
 * RemoteProfilingRequest.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.protocol.RemoteProfilingRequest
import java.io.File

@Serialize
class RemoteProfilingCommand @JvmOverloads constructor(
    newWindow: Boolean,
    sessionName: String,
    sourcePath: Array<File>?,
    classPath: Array<File>?,
    externalKey: String?,
    @Serialize val host: String?,
    @Serialize val port: Int,
    @Serialize val skipStartupDialog: Boolean = false,
    @Serialize val testRunner: Boolean = false,
) : AbstractProfilingCommand(newWindow, sessionName, sourcePath, classPath, externalKey) {

    /**
     * skipStartupDialog and testRunner do not reach the request; only the session values, host and
     * port do, with sessionId as id.
     */
    override fun toLegacyRequest(): RemoteProfilingRequest {
        val request = RemoteProfilingRequest(
            isNewWindow(), sessionName, sourcePath, classPath, externalKey, host, port
        )
        request.id = sessionId
        return request
    }

    /**
     * With no arguments, host is null and port is 0.
     */
    private constructor() : this(false, "", null, null, null, null, 0, false)
}
