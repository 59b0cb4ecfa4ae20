/*
 * Factory and descriptor classes to use, defaulting to SerializerFactory, ClassDescriptor and
 * MethodDescriptor.
 */
package com.zendeno.integrations.dispatch

import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor

data class SerializerClasses(
    val factory: Class<out SerializerFactory> = SerializerFactory::class.java,
    val classDesc:Class<*>  = ClassDescriptor::class.java,
    val methodDesc: Class<*> = MethodDescriptor::class.java
)
