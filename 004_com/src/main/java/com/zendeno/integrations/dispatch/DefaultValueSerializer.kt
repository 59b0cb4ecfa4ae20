/*
 * Kryo serializer that puts nothing on the wire: write discards the value, and read always returns
 * one value parsed from a default string when the serializer is constructed.
 */
package com.zendeno.integrations.dispatch

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output

/**
 * used to serialize primitive values, which are not serialized over the wire.
 *
 */
internal class DefaultValueSerializer(type: Class<*>, defaultValue: String) : Serializer<Any>(true, true) {

    /**
     * This is parsed eagerly, so a bad default such as "abc" for Int throws during construction.
     * For Char only the first character is kept, and an empty string throws. Any other type needs
     * a public constructor taking a single String.
     */
    private val value = when (type) {
        Int::class.javaPrimitiveType -> defaultValue.toInt()
        Long::class.javaPrimitiveType -> defaultValue.toLong()
        Double::class.javaPrimitiveType -> defaultValue.toDouble()
        Float::class.javaPrimitiveType -> defaultValue.toFloat()
        Byte::class.javaPrimitiveType -> defaultValue.toByte()
        Boolean::class.javaPrimitiveType ->  defaultValue.toBoolean()
        Short::class.javaPrimitiveType -> defaultValue.toShort()
        Char::class.javaPrimitiveType -> defaultValue[0]
        String::class.java -> defaultValue
        else -> type.getConstructor(String::class.java).newInstance(defaultValue)
    }

    override fun write(kryo: Kryo?, output: Output?, value: Any) {
    }

    override fun read(kryo: Kryo?, input: Input?, type: Class<Any>?) = value

}
