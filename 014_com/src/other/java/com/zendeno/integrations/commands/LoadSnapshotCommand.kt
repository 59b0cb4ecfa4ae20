/*
 * Command that opens a snapshot file, optionally in a new window, and converts itself to a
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
    newWindow: Boolean,
) : AbstractProfilingCommand(newWindow, "", null, null, null) {

    constructor(snapshotFile: File, newWindow: Boolean): this(snapshotFile, false, false, false, newWindow)

    private constructor() : this(File("."), false)

    /**
     * Only the file, the new-window flag and sessionId reach the request; the three option flags
     * do not.
     */
    override fun toLegacyRequest(): LoadSnapshotRequest {
        val request = LoadSnapshotRequest(snapshotFile, isNewWindow())
        request.id = sessionId
        return request
    }
}
