/*
 * When a session id is reported ready, this handler starts that session on the IDE event queue and
 * then registers a ready callback for it. Unknown ids do nothing.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.application.ApplicationManager

internal class SessionReadyHandler(private val manager: SessionManager) : (String) -> Unit {

    override fun invoke(sessionId: String) {
        ApplicationManager.getApplication().invokeLater {
            val session = manager.getSession(sessionId)
            if (session != null) {
                session.start()
                session.onReady(SessionReadyCallback(session))
            }
        }
    }

}
