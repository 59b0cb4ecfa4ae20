/*
 * Writes each IdObject in full the first time its id is seen, and after that only its id. A
 * leading boolean tells the reader which form follows. Reader and writer must handle the same
 * stream in the same order, because an id-only record resolves only against objects already
 * decoded into the cache.
 */
package com.zendeno.integrations.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.zendeno.integrations.data.IdObject
import gnu.trove.map.hash.TLongObjectHashMap
import gnu.trove.set.hash.TLongHashSet

private const val ID_WRITTEN = true

internal open class IdObjectSerializer<T : IdObject>(
    kryo: Kryo,
    typeClass: Class<T>,
    context: SerializationContext,
    private val seenIds: TLongHashSet,
    private val cache: TLongObjectHashMap<T>,
    private val unknownValue: T
) : ReflectiveSerializer<T>(kryo, typeClass, context) {

    init {
        // Kryo's copy returns the same instance for an immutable serializer instead of cloning it.
        isImmutable = true
    }

    open fun writeDeduped(kryo: Kryo, output: Output, obj: T) {
        // add returns true only for an id not yet in the set. The second write of id 7 emits false
        // and then the long 7.
        if (this.seenIds.add(obj.getId())) {
            output.writeBoolean(ID_WRITTEN)
            super.write(kryo, output, obj)
        } else {
            output.writeBoolean(!ID_WRITTEN)
            output.writeLong(obj.getId())
        }
    }

    open fun readDeduped(kryo: Kryo, input: Input, type: Class<T>): T {
        return if (input.readBoolean() == ID_WRITTEN) {
            val created = super.read(kryo, input, type)
            // Subclasses can swap in a canonical instance through resolve. The result is cached
            // under its own id, replacing any earlier entry.
            resolve(created).also { this.cache.put(it.getId(), it) }
        } else {
            this.cache.get(input.readLong()) ?: this.unknownValue
        }
    }

    /**
     * Only the sender's set shrinks. The next write of a forgotten id goes out in full, and the
     * reader overwrites its cache entry with it.
     */
    fun forgetIds(ids: Collection<Long>) {
        for (x in ids) {
            this.seenIds.remove(x)
        }
    }

    protected open fun resolve(obj: T): T {
        return obj
    }

    override fun write(kryo: Kryo, output: Output, obj: T) {
        writeDeduped(kryo, output, obj)
    }

    override fun read(kryo: Kryo, input: Input, type: Class<T>): T {
        return readDeduped(kryo, input, type)
    }
}
