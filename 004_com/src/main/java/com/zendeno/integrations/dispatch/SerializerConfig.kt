/*
 * Protocol version, written volatile for cross-thread visibility, plus descriptor classes.
 */
package com.zendeno.integrations.dispatch

data class SerializerConfig(
    @field:Volatile
    var protocolVersion: Int,
    val methodDescClass: Class<*>,
    val classDescClass: Class<*>,
)
