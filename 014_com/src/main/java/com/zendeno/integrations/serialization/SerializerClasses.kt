/*
 * Classes that KryoConnection uses. The factory is built by reflection, so it needs a constructor
 * taking SerializerConfig.
 */
package com.zendeno.integrations.serialization

import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor

data class SerializerClasses(
    val factory: Class<out ProfilerSerializerFactory> = ProfilerSerializerFactory::class.java,
    val classDesc: Class<*> = ClassDescriptor::class.java,
    val methodDesc: Class<*> = MethodDescriptor::class.java
)
