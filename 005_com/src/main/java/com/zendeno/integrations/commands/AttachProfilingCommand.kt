/*
 * Builds a command for attaching profiling and can turn itself into an AttachProfilingRequest with
 * the same window, name, path and key fields.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.protocol.AttachProfilingRequest
import java.io.File

@Serialize
class AttachProfilingCommand(
    newWindow: Boolean,
    sessionName: String,
    sourcePath: Array<File>?,
    classPath: Array<File>?,
    externalKey: String
) : AbstractProfilingCommand(newWindow, sessionName, sourcePath, classPath, externalKey) {

    private constructor() : this(false, "", null, null, "")

    override fun toLegacyRequest(): AttachProfilingRequest {
        val request = AttachProfilingRequest(
            isNewWindow,
            sessionName,
            sourcePath,
            classPath,
            externalKey
        )
        // The request constructor does not take the session id, so it is set here. Without this
        // step the request would not carry the session id.
        request.setId(sessionId)
        return request
    }
}
