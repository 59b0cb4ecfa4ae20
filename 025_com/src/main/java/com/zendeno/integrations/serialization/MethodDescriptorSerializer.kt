/*
 * Rebuilds each MethodDescriptor passed to processValue so that its name and signature point at
 * one shared String instance per distinct text, keeping the id and class descriptor as they are.
 * The cache lives for as long as this serializer does.
 */
package com.zendeno.integrations.serialization

import com.esotericsoftware.kryo.Kryo
import com.zendeno.integrations.data.MethodDescriptor
import gnu.trove.map.hash.TLongObjectHashMap
import gnu.trove.set.hash.TLongHashSet
import java.util.HashMap

/** Interns repeated method names and signatures. */
internal class MethodDescriptorSerializer(
    kryo: Kryo,
    config: SerializerConfig,
    writtenIds: TLongHashSet,
    readObjects: TLongObjectHashMap<MethodDescriptor>,
    unknownObject: MethodDescriptor,
) :
    IdObjectSerializer<MethodDescriptor>(
        kryo,
        MethodDescriptor::class.java,
        config,
        writtenIds,
        readObjects,
        unknownObject,
    ) {

    private val internedStrings = HashMap<String, String>()

    override fun processValue(value: MethodDescriptor): MethodDescriptor =
        MethodDescriptor(
            value.id,
            value.name.intern(),
            value.signature.intern(),
            value.classDescriptor,
        )

    /**
     * The first string seen with a given text becomes the canonical instance, and later equal
     * strings return that instance instead of themselves. For example, if "run" is read twice, the
     * second call returns the first object.
     */
    private fun String.intern(): String {
        val cached = internedStrings[this]
        if (cached != null) return cached
        internedStrings[this] = this
        return this
    }
}
