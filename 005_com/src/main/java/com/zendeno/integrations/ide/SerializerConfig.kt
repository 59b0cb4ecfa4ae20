package com.zendeno.integrations.ide

/**
 * Configuration for protocol serialization.
 *
 * [methodDescClass] is the class used for method descriptors.
 * [classDescClass] is the class used for class descriptors.
 */
data class SerializerConfig(
    @Volatile var protocolVersion: Int,
    val methodDescClass: Class<*>,
    val classDescClass: Class<*>
)
