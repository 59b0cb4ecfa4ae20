/*
 * Helpers that turn a method node into display names, check whether its class is nested, and build
 * a navigation target from the node's class and method descriptor fields.
 */
package com.zendeno.integrations.idea.graph

import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode
import com.zendeno.integrations.util.MethodNameAndSignature
import com.zendeno.integrations.util.NavigationTarget
import com.zendeno.integrations.idea.util.substringUntil

fun getClassAndMethodName(node: MethodNode<MethodDescriptor>) = "${node.methodDescriptor.classDescriptor.name}.${node.methodDescriptor.name}"

fun getClassAndMethodNameWithSignature(node: MethodNode<MethodDescriptor>) = getClassAndMethodName(node) + node.methodDescriptor.signature.substringUntil(')')

/**
 * True when a '$' comes after the last '.': "a.B$C" gives 3 > 1, true; "a.B" gives -1 > 1, false.
 */
fun MethodNode<MethodDescriptor>.isInnerClass() = with (methodDescriptor.classDescriptor.name) { lastIndexOf('$') > lastIndexOf('.') }

fun MethodNode<MethodDescriptor>.toNavigationTarget() = NavigationTarget(methodDescriptor.classDescriptor.name, methodDescriptor.classDescriptor.lambdaStart, methodDescriptor.classDescriptor.lambdaContiguous, MethodNameAndSignature(methodDescriptor.name, methodDescriptor.signature))
