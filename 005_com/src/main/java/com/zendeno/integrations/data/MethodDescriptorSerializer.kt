/*
 * Serializes MethodDescriptor through its generated serializer, with UNKNOWN as the unknown
 * object, and rebuilds each post-processed descriptor so its strings come from a shared pool.
 */
package com.zendeno.integrations.data

import kotlinx.serialization.KSerializer

object MethodDescriptorSerializer : IdObjectSerializer<MethodDescriptor>() {
    override val delegate: KSerializer<MethodDescriptor>
        get() = MethodDescriptor.generatedSerializer()
    override val unknownObject: MethodDescriptor
        get() = MethodDescriptor.UNKNOWN

    // Interns name and signature strings so equal values share one instance
    override fun postProcessObject(value: MethodDescriptor): MethodDescriptor =
        with(value) {
            // Only name and signature are swapped; id and classDescriptor pass through unchanged.
            MethodDescriptor(id, name.cached(), signature.cached(), classDescriptor)
        }

    /**
     * Belongs to the singleton and is never cleared here, so it keeps every distinct string seen.
     */
    private val stringMap = HashMap<String, String>()

    /**
     * The first instance of a string is stored, and later equal strings get that instance back.
     */
    private fun String.cached(): String =
        stringMap.getOrPut(this) { this }
}
