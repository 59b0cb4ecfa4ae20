/*
 * Identity serializer for MethodDescriptor. On resolve it rebuilds each value, replacing its name
 * and signature with equal strings it has already seen, so repeated texts share one instance.
 */
package com.zendeno.integrations.serialization

import com.esotericsoftware.kryo.Kryo
import com.zendeno.integrations.data.MethodDescriptor
import gnu.trove.map.hash.TLongObjectHashMap
import gnu.trove.set.hash.TLongHashSet

class MethodDescriptorSerializer constructor(
    kryo: Kryo,
    config: SerializerConfig,
    writtenIds: TLongHashSet,
    readObjects: TLongObjectHashMap<MethodDescriptor>,
    unknownObject: MethodDescriptor
) : IdentitySerializer<MethodDescriptor>(
    kryo,
    MethodDescriptor::class.java,
    config,
    writtenIds,
    readObjects,
    unknownObject
) {

    /**
     * Maps each string to the first equal instance seen. Entries stay for this serializer's
     * lifetime.
     */
    private val internedStrings = HashMap<String, String>()

    override fun resolve(value: MethodDescriptor) =
        with(value) { MethodDescriptor(id, intern(name), intern(signature), classDescriptor) }

    private fun intern(s: String) = internedStrings.getOrPut(s) { s }
}
