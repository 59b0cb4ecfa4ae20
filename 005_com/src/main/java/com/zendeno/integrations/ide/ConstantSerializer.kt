/*
 * Stands in a fixed value for one type: the value is parsed from a string once at construction,
 * write emits no bytes and read returns that same object, so the field costs nothing on the
 * stream.
 */
package com.zendeno.integrations.ide

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output

class ConstantSerializer(type: Class<*>, defaultValue: String) : Serializer<Any>(true, true) {
    /**
     * Boxed classes such as java.lang.Integer miss the primitive cases and go to the String
     * constructor branch; e.g. Int with "42" stores 42.
     */
    private val value = when (type) {
        Int::class.javaPrimitiveType -> defaultValue.toInt()
        Long::class.javaPrimitiveType -> defaultValue.toLong()
        Double::class.javaPrimitiveType -> defaultValue.toDouble()
        Float::class.javaPrimitiveType -> defaultValue.toFloat()
        Byte::class.javaPrimitiveType -> defaultValue.toByte()
        Boolean::class.javaPrimitiveType -> defaultValue.toBoolean()
        Short::class.javaPrimitiveType -> defaultValue.toShort()
        Char::class.javaPrimitiveType -> defaultValue[0]
        String::class.java -> defaultValue
        else -> type.getConstructor(String::class.java).newInstance(defaultValue)
    }!!

    override fun write(kryo: Kryo?, output: Output?, value: Any) {
    }

    override fun read(kryo: Kryo?, input: Input?, type: Class<Any>?): Any {
        return value
    }
}
