/*
 * Context action that opens a method node in the hot spots view of the session given by id.
 */
package com.zendeno.integrations.idea.graph

import com.zendeno.annotations.Instrumented
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode
import com.zendeno.integrations.idea.SessionManager

@Instrumented
class ShowInHotspotsAction : SessionNodeAction("Show In Hot Spots") {
  override fun showInHotspots(methodNode: MethodNode<MethodDescriptor>, sessionId: String) {
    // If no session has that id, or any step of the chain is null, nothing happens.
    SessionManager.getInstance().getSessionById(sessionId)?.viewer?.hotspots?.showMethod(methodNode)
  }
}
