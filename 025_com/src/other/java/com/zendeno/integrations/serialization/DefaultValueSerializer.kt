/*
 * Serializer that writes nothing for a field and, on every read, returns one value parsed once
 * from a string given at construction.
 */
package com.zendeno.integrations.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output

internal class DefaultValueSerializer(type: Class<*>, defaultValue: String) : Serializer<Any>(true, true) {

    /**
     * The string is parsed in the constructor, so an invalid string such as "abc" for Int throws
     * there. Any type not listed needs a public constructor taking a String.
     */
    private val value:Any = when (type) {
        Int::class.java -> defaultValue.toInt()
        Long::class.java -> defaultValue.toLong()
        Double::class.java -> defaultValue.toDouble()
        Float::class.java -> defaultValue.toFloat()
        Byte::class.java -> defaultValue.toByte()
        Boolean::class.java -> defaultValue.toBoolean()
        Short::class.java -> defaultValue.toShort()
        Char::class.java -> defaultValue[0]
        String::class.java -> defaultValue
        else -> type.getConstructor(String::class.java).newInstance(defaultValue)
    }

    override fun write(kryo: Kryo?, output: Output?, value: Any) {
    }

    override fun read(kryo: Kryo?, input: Input?, type: Class<Any>?): Any {
        return value
    }
}
