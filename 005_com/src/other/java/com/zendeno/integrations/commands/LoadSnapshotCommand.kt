/*
 * A command that opens a snapshot file, optionally in a new window, and converts to a legacy
 * LoadSnapshotRequest.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.protocol.LoadSnapshotRequest

import java.io.File

@Serialize
class LoadSnapshotCommand(
    @Serialize val snapshotFile: File,
    @Serialize val customizeHeapAnalysisOptions: Boolean,
    @Serialize val deobfuscate: Boolean,
    @Serialize val directHprof: Boolean,
    newWindow: Boolean
) : AbstractProfilingCommand(newWindow, "", null, null, null)
{
    constructor(snapshotFile: File, newWindow: Boolean):
        this(snapshotFile, false, false, false, newWindow)

    @Suppress("unused")
    private constructor(): this(File("."), false)

    /**
     * Only the file, the window flag and the session id reach the legacy request; the three option
     * flags are left out.
     */
    override fun toLegacyRequest(): LoadSnapshotRequest {
        val req = LoadSnapshotRequest(snapshotFile, isNewWindow())
        req.id = sessionId
        return req
    }
}
