/*
 * A tool window panel titled with the snapshot's full path and file name.
 */
package com.zendeno.integrations.idea

import java.io.File

internal class SnapshotSessionItem(snapshotFile: File, session: SnapshotSession)
    : ToolWindowPanel(snapshotFile.path, snapshotFile.name, session)
