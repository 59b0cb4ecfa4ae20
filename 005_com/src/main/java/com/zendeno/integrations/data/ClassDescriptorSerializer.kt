/*
 * Binds ClassDescriptor's generated serializer and UNKNOWN fallback to the id-deduplicating
 * serializer, as one shared singleton instance.
 */
package com.zendeno.integrations.data

import kotlinx.serialization.KSerializer

object ClassDescriptorSerializer : IdObjectSerializer<ClassDescriptor>() {
    override val delegate: KSerializer<ClassDescriptor>
        get() = ClassDescriptor.generatedSerializer()
    override val unknownObject: ClassDescriptor
        get() = ClassDescriptor.UNKNOWN
}
