/*
 * Declares the data key under which the method node is published, and a classAndMethod property
 * naming an anchor's method.
 */
package com.zendeno.integrations.idea.graph

import com.intellij.openapi.actionSystem.DataKey
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode
import com.zendeno.integrations.idea.util.createDataKey

val METHOD_NODE_KEY: DataKey<MethodNode<MethodDescriptor>> = createDataKey("zendenoMethodNode")

val MethodEdgeAnchor.classAndMethod: String
    get() = getClassAndMethodName(methodNode)
