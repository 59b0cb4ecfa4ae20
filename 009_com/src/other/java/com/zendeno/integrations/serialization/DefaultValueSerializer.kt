/*
 * A Kryo serializer that writes nothing and on each read returns one value, parsed once at
 * construction from a string according to the target type.
 */
package com.zendeno.integrations.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output

class DefaultValueSerializer(type: Class<*>, defaultValue: String) : Serializer<Any>(true, true) {

    /**
     * Primitive types use their wrapper's parser, and String is used as is; any other type needs a
     * public constructor taking one String.
     */
    private val value = when (type) {
        java.lang.Integer.TYPE -> Integer.parseInt(defaultValue)
        java.lang.Long.TYPE -> java.lang.Long.parseLong(defaultValue)
        java.lang.Double.TYPE -> java.lang.Double.parseDouble(defaultValue)
        java.lang.Float.TYPE -> java.lang.Float.parseFloat(defaultValue)
        java.lang.Byte.TYPE -> java.lang.Byte.parseByte(defaultValue)
        java.lang.Boolean.TYPE -> java.lang.Boolean.parseBoolean(defaultValue)
        java.lang.Short.TYPE -> java.lang.Short.parseShort(defaultValue)
        // Only the first character is kept; an empty string throws.
        java.lang.Character.TYPE -> defaultValue[0]
        String::class.java -> defaultValue
        else -> type.getConstructor(String::class.java).newInstance(defaultValue)
    }!!

    /**
     * Nothing is written, because read ignores the input entirely.
     */
    override fun write(kryo: Kryo?, output: Output?, data: Any) {}

    override fun read(kryo: Kryo?, input: Input?, type: Class<out Any>?): Any {
        return this.value
    }
}
