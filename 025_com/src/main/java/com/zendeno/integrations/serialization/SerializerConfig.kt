/*
 * Holds settings shared by serializers. protocolVersion is volatile so a change made after the
 * handshake is visible across threads.
 */
package com.zendeno.integrations.serialization

data class SerializerConfig(
    @Volatile var protocolVersion: Int,
    val methodDescClass: Class<*>,
    val classDescClass: Class<*>,
)
