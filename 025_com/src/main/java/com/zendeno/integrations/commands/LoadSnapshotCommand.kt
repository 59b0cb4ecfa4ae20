/*
 * Describes a request to open a saved snapshot file, with three option flags and a choice of
 * window. It builds the profiling command base with an empty session name and no source path,
 * class path or external key, and turns itself into the older request form through
 * toLegacyRequest.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.protocol.LoadSnapshotRequest

import java.io.File

@Serialize
class LoadSnapshotCommand(

    @Serialize
    val snapshotFile: File,

    @Serialize
    val customizeHeapAnalysisOptions: Boolean,

    @Serialize
    val deobfuscate: Boolean,

    @Serialize
    val directHprof: Boolean,

    newWindow: Boolean
) : AbstractProfilingCommand(
    isNewWindow = newWindow,
    sessionName = "",
    sourcePath = null,
    classPath = null,
    externalKey = null
) {

    constructor(snapshotFile: File, newWindow: Boolean) : this(
        snapshotFile = snapshotFile,
        customizeHeapAnalysisOptions = false,
        deobfuscate = false,
        directHprof = false,
        newWindow = newWindow
    )

    /**
     * The no-argument form uses the current directory as the file and the same window.
     */
    private constructor() : this(File("."), false)

    override fun toLegacyRequest(): LoadSnapshotRequest {
        // FIXME(deobfuscate and customizeHeapAnalysisOptions)
        return LoadSnapshotRequest(
            snapshotFile,
            isNewWindow
        ).also {
            // Copies the command's session id onto the request, because the request's constructor
            // does not take it.
            it.id = sessionId
        }
    }
}
