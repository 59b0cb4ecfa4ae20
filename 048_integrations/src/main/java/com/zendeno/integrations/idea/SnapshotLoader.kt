package com.zendeno.integrations.idea

import com.intellij.openapi.project.Project
import com.zendeno.integrations.commands.LoadSnapshotCommand
import java.io.File

/**
 * Runs a [LoadSnapshotCommand] for the snapshot file in a new [SnapshotSession].
 *
 * @param snapshotFile the snapshot file to load
 * @param project the IDEA project object
 * @param diff true iff this is a diff snapshot
 * @param offline true iff this is an offline snapshot
 * @param allocationOnly true iff the snapshot contains allocations only
 */
fun loadSnapshot(snapshotFile: File, project: Project,
                 diff: Boolean = false,
                 offline: Boolean = false,
                 allocationOnly: Boolean = false) {
    // Whether a new window opens comes from the shared state, not from a parameter.
    val command = LoadSnapshotCommand(snapshotFile, diff, offline, allocationOnly, profilerState.openNewWindow)
    // Each call makes a new session, even for a file already loaded.
    val session = SnapshotSession(snapshotFile, project)

    showCommandInSession(command, session)
}
