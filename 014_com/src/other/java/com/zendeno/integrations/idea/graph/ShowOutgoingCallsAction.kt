/*
 * Calls action titled Outgoing Profiled Calls. Its createNode wraps each given method node in an
 * OutgoingCallsNode.
 */
package com.zendeno.integrations.idea.graph

import com.zendeno.annotations.Instrumented
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode

@Instrumented
class ShowOutgoingCallsAction : CallsAction("Outgoing Profiled Calls") {
  override fun createNode(node: MethodNode<MethodDescriptor>) = OutgoingCallsNode(node)
}
