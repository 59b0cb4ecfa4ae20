/*
 * Serializes IdObject instances so that each id is sent in full once and as a bare long
 * afterwards. Writers track the ids they have sent in writtenIds, and readers cache decoded
 * objects in readObjects. Both sides must handle objects in the same order for id-only references
 * to resolve.
 */
package com.zendeno.integrations.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.zendeno.integrations.data.IdObject
import gnu.trove.map.hash.TLongObjectHashMap
import gnu.trove.set.hash.TLongHashSet

internal open class IdObjectSerializer<T : IdObject>(kryo: Kryo, type: Class<T>, config: SerializerConfig,
                                                     private val writtenIds: TLongHashSet,
                                                     private val readObjects: TLongObjectHashMap<T>,
                                                     private val unknownObject: T) : AnnotatedFieldSerializer<T>(kryo, type, config) {

    init {
        setImmutable(true)
    }

    open fun writeObject(kryo: Kryo, output: Output, idObject: T) {
        // add returns false for a repeated id. Example: writing id 5 twice gives true plus the
        // fields, then false plus 5.
        if (writtenIds.add(idObject.id)) {
            output.writeBoolean(true)
            super.write(kryo, output, idObject)
        } else {
            output.writeBoolean(false)
            output.writeLong(idObject.id)
        }
    }

    open fun readObject(kryo: Kryo, input: Input, type: Class<T>): T {
        return if (input.readBoolean()) {
            val obj = processValue(super.read(kryo, input, type))
            readObjects.put(obj.id, obj)
            obj
        } else {
            // An id that was never read in full yields unknownObject.
            readObjects.get(input.readLong()) ?: unknownObject
        }
    }

    /**
     * Ids removed here are written in full again the next time they appear.
     */
    fun removeIds(ids: Collection<Long>) {
        ids.forEach {
            writtenIds.remove(it)
        }
    }

    protected open fun processValue(value: T) = value

    override fun write(kryo: Kryo, output: Output, `object`: T) {
        writeObject(kryo, output, `object`)
    }

    override fun read(kryo: Kryo, input: Input, type: Class<T>): T {
        return readObject(kryo, input, type)
    }
}
