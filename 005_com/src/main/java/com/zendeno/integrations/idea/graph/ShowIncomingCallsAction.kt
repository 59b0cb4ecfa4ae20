/*
 * A popup action titled "Incoming Profiled Calls" whose navigator, made by createIncomingView, is
 * an IncomingCallsGraph built from the chosen method node.
 */
package com.zendeno.integrations.idea.graph

import com.zendeno.annotations.Marker
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode

@Marker
class ShowIncomingCallsAction : PopupAction("Incoming Profiled Calls") {

	override fun createNavigator(methodNode: MethodNode<MethodDescriptor>): AbstractCallGraph = createIncomingView(methodNode)

	fun createIncomingView(methodNode: MethodNode<MethodDescriptor>) = IncomingCallsGraph(methodNode)

}
