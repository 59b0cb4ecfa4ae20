package com.zendeno.integrations.idea.graph

import com.zendeno.annotations.Marker
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode

@Marker
class ShowIncomingCallsAction : CallsAction("Incoming Profiled Calls") {

	override fun createView(methodNode: MethodNode<MethodDescriptor>): CallsView = createIncomingView(methodNode)

	/**
	 * A separate public factory, so the incoming view can be built without going through the
	 * action.
	 */
	fun createIncomingView(methodNode: MethodNode<MethodDescriptor>) = IncomingCallsView(methodNode)

}
