/*
 * Decodes method descriptors like its parent but rebuilds each with shared string instances, so
 * repeated names and signatures occupy one object.
 */
package com.zendeno.integrations.ide

import com.esotericsoftware.kryo.Kryo
import com.zendeno.integrations.data.MethodDescriptor
import gnu.trove.map.hash.TLongObjectHashMap
import gnu.trove.set.hash.TLongHashSet

class MethodDescriptorSerializer(
    kryo: Kryo, config: SerializerConfig, ids: TLongHashSet,
    descriptors: TLongObjectHashMap<MethodDescriptor>, unknownValue: MethodDescriptor
) : IdObjectSerializer<MethodDescriptor>(kryo, MethodDescriptor::class.java, config, ids, descriptors, unknownValue) {

    private val internedStrings = HashMap<String, String>()

    override fun resolve(obj: MethodDescriptor): MethodDescriptor {
        return MethodDescriptor(
            obj.id,
            intern(obj.name),
            intern(obj.signature),
            obj.classDescriptor
        )
    }

    private fun intern(s: String): String {
        // The first copy of a string becomes canonical; later equal strings return that copy, e.g.
        // two reads of "run" share one instance.
        val interned = internedStrings[s]
        if (interned == null) {
            internedStrings[s] = s
            return s
        }
        return interned
    }
}
