/*
 * A popup action titled "Outgoing Profiled Calls" whose navigator, made by createOutgoingView, is
 * an OutgoingCallsAnalysis built from the chosen method node.
 */
package com.zendeno.integrations.idea.graph

import com.zendeno.annotations.Marker
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode

@Marker
class ShowOutgoingCallsAction : PopupAction("Outgoing Profiled Calls") {

	override fun createNavigator(methodNode: MethodNode<MethodDescriptor>): AbstractCallGraph = createOutgoingView(methodNode)

	fun createOutgoingView(methodNode: MethodNode<MethodDescriptor>) = OutgoingCallsAnalysis(methodNode)

}
