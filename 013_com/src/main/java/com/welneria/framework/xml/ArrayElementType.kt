/*
 * Maps each supported array element type to the value written in the elementType attribute and to
 * its boxed Java class name. The companion looks up entries by either key.
 */
package com.welneria.framework.xml

import kotlin.jvm.javaObjectType
import kotlin.jvm.javaPrimitiveType
import kotlin.reflect.KClass

enum class ArrayElementType(
    private val elementClass: KClass<*>,
    val elementTypeAttributeValue: String = requireNotNull(elementClass.javaPrimitiveType).name,
) {
    StringArray(String::class, "string"),
    ByteArray(Byte::class),
    CharArray(Char::class),
    ShortArray(Short::class),
    IntArray(Int::class),
    LongArray(Long::class),
    FloatArray(Float::class),
    DoubleArray(Double::class),
    ;

    /**
     * Boxed name, so Int gives "java.lang.Integer" and String gives "java.lang.String".
     */
    val javaTypeName: String = elementClass.javaObjectType.name

    companion object {
        /**
         * An unknown value makes first throw NoSuchElementException, whereas fromJavaTypeName
         * returns null.
         */
        fun fromTypeAttributeValue(typeAttributeValue: String): ArrayElementType =
            entries.first { it.elementTypeAttributeValue == typeAttributeValue }

        fun fromJavaTypeName(name: String): ArrayElementType? = entries.firstOrNull { it.javaTypeName == name }
    }
}
