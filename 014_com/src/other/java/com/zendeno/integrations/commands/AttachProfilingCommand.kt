/*
 * toLegacyRequest copies every serialized field into an AttachProfilingRequest, with the path
 * arrays already defaulted, and then sets that request's id to this command's session id.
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
    override fun toLegacyRequest() = AttachProfilingRequest(isNewWindow,
        sessionName, sourcePath, classPath, externalKey).also {
        it.id = sessionId
    }

    /**
     * Even this placeholder construction takes a session id from the shared counter.
     */
    private constructor() : this(false, "", null, null, "")
}
