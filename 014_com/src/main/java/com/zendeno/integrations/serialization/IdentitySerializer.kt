/*
 * Sends each IdObject in full once per id and afterwards only as its id. Reads rebuild
 * back-references from a map of objects already read. The writtenIds set and readObjects map are
 * passed in and kept across calls. removeIds makes the next write of those ids send the full
 * object again.
 */
package com.zendeno.integrations.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.zendeno.integrations.data.IdObject
import gnu.trove.map.hash.TLongObjectHashMap
import gnu.trove.set.hash.TLongHashSet

open class IdentitySerializer<T : IdObject>(kryo: Kryo, type : Class<T>, config : SerializerConfig, private val writtenIds : TLongHashSet, private val readObjects : TLongObjectHashMap<T>,
                                            private val unknownObject : T) : AnnotationAwareSerializer<T>(kryo, type, config) {

    init {
        // Marks the type immutable, so Kryo copy returns the same instance.
        setImmutable(true)
    }

    // The full object is written only the first time its id is seen, afterwards just the id
    override fun write(kryo: Kryo, output: Output, idObject: T) {
        // Example: the first write of id 7 emits true and then the fields. A second write emits
        // false and then the long 7.
        if (writtenIds.add(idObject.id)) {
            output.writeBoolean(true)
            super.write(kryo, output, idObject)
        } else {
            output.writeBoolean(false)
            output.writeLong(idObject.id)
        }
    }

    override fun read(kryo: Kryo, input: Input, type: Class<T>): T? {
        return if (input.readBoolean()) {
            // The result of resolve, which subclasses may replace, is what gets stored and
            // returned.
            val resolved = resolve(super.read(kryo, input, type)!!)
            val readObject = resolved
            readObjects.put(readObject!!.id, readObject)
            readObject
        } else {
            val id = input.readLong()
            // An id that was never read in full yields unknownObject instead of null.
            readObjects.get(id) ?: unknownObject
        }
    }

    protected open fun resolve(value : T) : T {
        return value
    }

    fun removeIds(ids : Collection<Long>) {
        ids.forEach { writtenIds.remove(it) }
    }

}
