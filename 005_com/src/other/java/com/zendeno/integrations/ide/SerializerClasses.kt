package com.zendeno.integrations.ide

import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor

/** The factory and descriptor classes used for serialization. */
data class SerializerClasses(

    val factory: Class<out SerializerRegistry> = SerializerRegistry::class.java,

    val classDesc: Class<*> = ClassDescriptor::class.java,

    val methodDesc: Class<*> = MethodDescriptor::class.java
)
