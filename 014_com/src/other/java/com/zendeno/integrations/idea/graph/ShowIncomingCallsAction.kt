/*
 * Calls action titled Incoming Profiled Calls. Its createNode wraps each given method node in an
 * IncomingCallsNode.
 */
package com.zendeno.integrations.idea.graph

import com.zendeno.annotations.Instrumented
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode

@Instrumented
class ShowIncomingCallsAction : CallsAction("Incoming Profiled Calls") {
  override fun createNode(node: MethodNode<MethodDescriptor>) = IncomingCallsNode(node)
}
