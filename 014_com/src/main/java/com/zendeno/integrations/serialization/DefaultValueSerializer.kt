/*
 * Kryo serializer for fields left out of the stream. It parses a default string once, at
 * construction, into the field's type. It writes no bytes and returns that same value on every
 * read.
 */
package com.zendeno.integrations.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output

class DefaultValueSerializer(type : Class<*>, defaultValue : String) : Serializer<Any>(true, true) {
    /**
     * Example: Integer.TYPE with "42" gives Integer 42. A malformed number throws
     * NumberFormatException here, during construction. For Boolean, anything but "true" in any
     * case gives false.
     */
    private val parsedValue: Any = when (type) {
        Integer.TYPE -> java.lang.Integer.valueOf(defaultValue)
        java.lang.Long.TYPE -> java.lang.Long.valueOf(defaultValue)
        java.lang.Double.TYPE -> java.lang.Double.valueOf(defaultValue)
        java.lang.Float.TYPE -> java.lang.Float.valueOf(defaultValue)
        java.lang.Byte.TYPE -> java.lang.Byte.valueOf(defaultValue)
        java.lang.Boolean.TYPE -> java.lang.Boolean.valueOf(defaultValue)
        java.lang.Short.TYPE -> java.lang.Short.valueOf(defaultValue)
        // Only the first character of the string is used.
        java.lang.Character.TYPE -> defaultValue[0]
        String::class.java -> defaultValue
        else -> type.getConstructor(String::class.java).newInstance(defaultValue)
    }

    override fun write(kryo: Kryo?, output: Output?, value: Any) {
        // nothing is written, reading always yields the default value
    }

    override fun read(kryo: Kryo?, input: Input?, type: Class<Any>?): Any {
        return parsedValue
    }
}
