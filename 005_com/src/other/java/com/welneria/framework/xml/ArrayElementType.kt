/*
 * Maps each supported array element type to the string used in XML and to its boxed Java class
 * name, with lookups in both directions. findByJavaTypeName returns null when nothing matches,
 * while findByAttributeValue throws.
 */
package com.welneria.framework.xml

import kotlin.jvm.javaObjectType
import kotlin.jvm.javaPrimitiveType
import kotlin.reflect.KClass

enum class ArrayElementType(
    private val elementClass: KClass<*>,
    val attributeValue: String = requireNotNull(elementClass.javaPrimitiveType).name
) {
    StringArray(String::class, "string"),
    ByteArray(Byte::class), CharArray(Char::class),
    ShortArray(Short::class),
    IntArray(Int::class),
    LongArray(Long::class),
    FloatArray(Float::class),
    DoubleArray(Double::class);

    companion object Lookup {
        fun findByJavaTypeName(name: String): ArrayElementType? =
            values().firstOrNull { it.javaTypeName == name }

        fun findByAttributeValue(value: String): ArrayElementType =
            values().first { it.attributeValue == value }
    }

    /**
     * Boxed class name, e.g. java.lang.Integer for IntArray and java.lang.String for StringArray.
     */
    val javaTypeName: String = elementClass.javaObjectType.name
}
