/*
 * Shared top-level values: a method graph built from two empty lists, and a node wrapping
 * MethodDescriptor.UNKNOWN.
 */
@file:JvmName("MethodGraphKt")

package com.zendeno.integrations.data

val emptyMethodGraph = MethodGraph<Any>(emptyList(), emptyList())
val unknownMethodName: MethodNode<MethodDescriptor> = MethodNode(MethodDescriptor.UNKNOWN)
