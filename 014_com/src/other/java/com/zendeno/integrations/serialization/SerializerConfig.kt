/*
 * The volatile protocolVersion lets serializers see the version set during init.
 */
package com.zendeno.integrations.serialization

data class SerializerConfig(
    @Volatile
    var protocolVersion: Int,
    val methodDescClass: Class<*>,
    val classDescClass: Class<*>
)
