/*
 * Session action that shows a method node in the hot spots of the session with the given id. It
 * does nothing if any link in the chain is null.
 */
package com.zendeno.integrations.idea.graph

import com.zendeno.annotations.Marker
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode
import com.zendeno.integrations.idea.SessionManager

@Marker
class ShowInHotspotsAction : SessionAction("Show In Hot Spots") {

	override fun showInHotspots(methodNode: MethodNode<MethodDescriptor>, sessionId: String) {
		SessionManager.connection.getSession(sessionId)?.callGraphHandler()?.hotspots()?.showMethod(methodNode)
	}

}
