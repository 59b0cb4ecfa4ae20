/*
 * Base action that fetches the current ProfilerSession from the event's data context and hands it
 * to subclass hooks; both entry points are final, so every subclass gets this lookup.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import javax.swing.Icon

abstract class SessionAction(text: String, description: String, icon: Icon) :
    AnAction(text, description, icon) {
    final override fun actionPerformed(e: AnActionEvent) {
        val session = e.getData(ProfilerSession.key) ?: return
        perform(session, e)
    }

    final override fun update(e: AnActionEvent) {
        // With no session in the context, the presentation is left as it was.
        val session = e.getData(ProfilerSession.key) ?: return
        updateState(session, e)
    }

    protected abstract fun perform(session: ProfilerSession, e: AnActionEvent)
    protected open fun updateState(session: ProfilerSession, e: AnActionEvent) = Unit
}
