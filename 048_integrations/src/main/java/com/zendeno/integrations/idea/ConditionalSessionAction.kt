/*
 * Session action base that disables itself while the model has an update pending and lets
 * subclasses decide visibility.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.actionSystem.AnActionEvent
import javax.swing.Icon

abstract class ConditionalSessionAction(text: String, description: String, icon: Icon) :
    SessionAction(text, description, icon) {
    override fun updateState(session: ProfilerSession, e: AnActionEvent) {
        e.presentation.isEnabled = !session.model.isUpdatePending
        e.presentation.isVisible = isVisible(session)
    }

    protected open fun isVisible(session: ProfilerSession) = true

    /**
     * False only for snapshot sessions that report an HPROF snapshot; every other session passes.
     */
    protected fun isApplicable(session: ProfilerSession): Boolean =
        session !is SnapshotSession || !session.isHprofSnapshot()
}
