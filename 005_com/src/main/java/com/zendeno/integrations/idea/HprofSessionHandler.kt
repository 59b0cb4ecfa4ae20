/*
 * Handles a heap-snapshot command by importing the command's snapshot file into the session's
 * project, with the options the command carries.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.application.ApplicationManager
import com.zendeno.integrations.commands.CreateHprofSessionCommand

internal class HprofSessionHandler(private val manager: SessionManager) : (CreateHprofSessionCommand) -> Unit {

    override fun invoke(command: CreateHprofSessionCommand) {
        // The lookup runs inside the deferred block, so a session removed before then is skipped,
        // as is a session without a project.
        ApplicationManager.getApplication().invokeLater {
            val session = manager.getSession(command.sessionId)
            if (session != null) {
                session.project?.let {
                    HeapSnapshotImporter.importSnapshot(command.snapshotFile, it, command.customizeHeapAnalysisOptions,
                            command.deobfuscate, true)
                }
            }
        }
    }

}
