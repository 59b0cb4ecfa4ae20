/*
 * Opens the method node in the hot spots panel of the session with the given id. The call does
 * nothing when the session, handler or panel is missing.
 */
package com.zendeno.integrations.idea.graph

import com.zendeno.annotation.IntegrationTag
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode
import com.zendeno.integrations.idea.SessionManager

@IntegrationTag
class ShowInHotspotsAction : SessionNodeAction("Show In Hot Spots") {

    override fun showInHotspots(methodNode: MethodNode<MethodDescriptor>, sessionId: String) {
        SessionManager.getBridge().getSession(sessionId)?.frontendHandler?.hotspotsPanel?.showMethod(methodNode)
    }
}
