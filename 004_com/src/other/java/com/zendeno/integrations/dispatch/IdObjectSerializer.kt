/*
 * Serializes ID-carrying objects so that their fields cross the wire only the first time an ID is
 * written. Each record starts with a boolean: true is followed by the full fields, false by the
 * long ID alone. The reader mirrors this and caches full objects by ID, so later references return
 * the cached instance.
 */
package com.zendeno.integrations.dispatch

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.zendeno.integrations.data.IdObject

import gnu.trove.map.hash.TLongObjectHashMap
import gnu.trove.set.hash.TLongHashSet

/**
 * This serializer handles type hierarchies (e.g. classes, methods) whose instances are uniquely identified by a long
 * ID. It makes sure that every ID is transferred only once.
 */
internal open class IdObjectSerializer<T : IdObject>(
        kryo: Kryo,
        type: Class<T>,
        config: SerializerConfig,
        private val writtenIds : TLongHashSet,
        private val readObjects : TLongObjectHashMap<T>,
        private val unknownObject: T
) : AnnotatedFieldSerializer<T>(kryo, type, config) {

    init {
        setImmutable(true)
    }

    fun writeIdObject(kryo: Kryo, output: Output, idObject: T) {
        // add returns false for an ID already recorded. For example, writing ID 7 twice sends true
        // plus the fields, then false plus 7.
        if (writtenIds.add(idObject.id)) {
            output.writeBoolean(true)
            super.write(kryo, output, idObject)
        } else {
            output.writeBoolean(false)
            output.writeLong(idObject.id)
        }
    }

    override fun write(kryo: Kryo, output: Output, value: T) = writeIdObject(kryo, output, value)


    fun readIdObject(kryo: Kryo, input: Input, type: Class<T>): T {
        return if (input.readBoolean()) {
            // The resolved object, not the raw one, is cached, so later references for this ID
            // return the resolved instance.
            val idObject = resolve(super.read(kryo, input, type))
            readObjects.put(idObject.id, idObject)
            idObject
        } else {
            // A reference to an ID never received yields unknownObject instead of null.
            readObjects.get(input.readLong()) ?: unknownObject
        }
    }

    override fun read(kryo: Kryo, input: Input, type: Class<T>) = readIdObject(kryo, input, type)

    /**
     * Removed IDs are sent in full on their next write, and the reader's put then overwrites its
     * cached entry.
     */
    fun forgetIds(ids: Collection<Long>) {
        ids.forEach { writtenIds.remove(it) }
    }

    protected open fun resolve(value: T) = value

}
