/*
 * Names the factory and descriptor classes that ProfilerSession uses. The factory is created by
 * reflection, so it needs a constructor taking SerializerConfig.
 */
package com.zendeno.integrations.serialization

import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor

data class SerializerClasses(
    val factory: Class<out CachingSerializerFactory> = CachingSerializerFactory::class.java,
    val classDesc: Class<*> = ClassDescriptor::class.java,
    val methodDesc: Class<*> = MethodDescriptor::class.java,
)
