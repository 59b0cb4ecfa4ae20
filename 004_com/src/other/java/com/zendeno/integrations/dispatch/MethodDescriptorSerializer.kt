/*
 * IdObjectSerializer for MethodDescriptor that rebuilds each fully read descriptor so equal names
 * and signatures share one String instance across descriptors.
 */
package com.zendeno.integrations.dispatch

import com.esotericsoftware.kryo.Kryo
import com.zendeno.integrations.data.MethodDescriptor

import gnu.trove.map.hash.TLongObjectHashMap
import gnu.trove.set.hash.TLongHashSet

import java.util.HashMap

/**
 * An IdObjectSerializer for MethodDescriptor that interns strings
 *
 */
internal class MethodDescriptorSerializer(kryo: Kryo, config: SerializerConfig,
                                         writtenIds: TLongHashSet,
                                         readObjects: TLongObjectHashMap<MethodDescriptor>,
                                         unknownObject: MethodDescriptor) :
        IdObjectSerializer<MethodDescriptor>(kryo, MethodDescriptor::class.java, config, writtenIds, readObjects, unknownObject) {

    private val internedStrings = HashMap<String, String>()

    /**
     * This runs only for fully transmitted descriptors, and the id and classDescriptor are kept
     * unchanged.
     */
    override fun resolve(value: MethodDescriptor) = MethodDescriptor(value.id, intern(value.name), intern(value.signature), value.classDescriptor)

    /**
     * The first instance seen for a string is returned for every later equal string. Entries are
     * only ever added, for as long as this serializer lives.
     */
    private fun intern(s: String) = internedStrings[s].let { v ->
        if (v == null) {
            internedStrings[s] = s
            s
        } else v
    }
}
