/*
 * Sends each id-bearing object in full once and afterwards as its id alone; the reader caches full
 * objects by id and maps later ids back to them.
 */
package com.zendeno.integrations.ide

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.zendeno.integrations.data.IdObject
import gnu.trove.map.hash.TLongObjectHashMap
import gnu.trove.set.hash.TLongHashSet

open class IdObjectSerializer<T : IdObject>(
    kryo: Kryo, type: Class<T>, config: SerializerConfig,
    private val seenIds: TLongHashSet, private val cache: TLongObjectHashMap<T>, private val unknownValue: T
) : AnnotatedFieldSerializer(kryo, type, config) {

    init {
        // Marked immutable, so Kryo copies return the same instance.
        setImmutable(true)
    }

    fun writeValue(kryo: Kryo, output: Output, obj: T) {
        // E.g. first write of id 7: true plus fields; any later write: false plus the long 7,
        // until removeIds forgets 7.
        if (seenIds.add(obj.id)) {
            output.writeBoolean(true)
            super.write(kryo, output, obj)
        } else {
            output.writeBoolean(false)
            output.writeLong(obj.id)
        }
    }

    fun readValue(kryo: Kryo, input: Input, type: Class<T>): T {
        return if (input.readBoolean()) {
            resolve(super.read(kryo, input, type as Class<Any>) as T).apply {
                cache.put(id, this)
            }
        } else {
            // An id never received in full yields unknownValue rather than null.
            cache.get(input.readLong()) ?: unknownValue
        }
    }

    fun removeIds(ids: Collection<Long>) {
        ids.forEach {
            seenIds.remove(it)
        }
    }

    /**
     * Subclasses may replace the decoded object before it is cached.
     */
    protected open fun resolve(obj: T): T {
        return obj
    }

    override fun write(kryo: Kryo, output: Output, value: Any) {
        writeValue(kryo, output, value as T)
    }

    override fun read(kryo: Kryo, input: Input, type: Class<Any>): Any? {
        return readValue(kryo, input, type as Class<T>)
    }
}
