package com.zendeno.integrations.data

import kotlinx.serialization.protobuf.ProtoNumber

/** Converts the method descriptor of a container into a [MethodDescriptor] */
var methodDescriptorConverter: (Any?) -> MethodDescriptor = { it!! as MethodDescriptor }

/**
 * Proto numbers must be positive, so index 0 maps to proto number 1.
 */
fun protoAnnotations(index: Int) = listOf(ProtoNumber(index + 1))
