/*
 * Represents a loaded snapshot file as a session. It never reports itself as running, exposes one
 * SnapshotSessionItem panel created with the session, and recognises heap dumps by file name.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.project.Project
import java.io.File
import java.util.Locale

internal class SnapshotSession(private val snapshotFile: File, project: Project) : ProfilingRunSession(project) {
    private val node: SnapshotSessionItem = SnapshotSessionItem(snapshotFile, this)

    override val panel: SnapshotSessionItem get() {
        return node
    }

    override fun isRunning(): Boolean {
        return false
    }

    fun isHprofSnapshot(): Boolean {
        // Lowercasing first means "dump.HPROF.GZ" matches as well.
        val lowerCaseFilename = snapshotFile.path.lowercase(Locale.getDefault())
        return lowerCaseFilename.endsWith(".hprof") || lowerCaseFilename.endsWith(".hprof.gz")
    }
}
