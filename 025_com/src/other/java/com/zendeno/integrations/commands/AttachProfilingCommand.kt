/*
 * An attach-profiling command that turns itself into the legacy attach request.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.protocol.AttachProfilingRequest

import java.io.File

@Serialize
class AttachProfilingCommand(newWindow: Boolean, sessionName: String, sourcePath: Array<File>?,
    classPath: Array<File>?, externalKey: String
): AbstractProfilingCommand(newWindow, sessionName, sourcePath, classPath, externalKey) {

    /**
     * This constructor also goes through the base constructor, so it uses up a session id from the
     * counter too.
     */
    private constructor(): this(false, "", null, null, "")

    /**
     * Copies every field across and sets the request id to this command's session id.
     */
    override fun toLegacyRequest(): AttachProfilingRequest {
        return AttachProfilingRequest(isNewWindow, sessionName, sourcePath, classPath, externalKey).apply {
            id = sessionId
        }
    }

}
