package com.welneria.framework.beanxml

import kotlin.jvm.javaObjectType
import kotlin.jvm.javaPrimitiveType
import kotlin.reflect.KClass

/**
 * An enum with one constant per supported array element type.
 */
enum class ArrayElementType(
    private val elementClass: KClass<*>,
    private val attributeValue: String = requireNotNull(elementClass.javaPrimitiveType).name,
) {
    /**
     * Strings have no primitive type, so their attribute value is given explicitly instead of the
     * default.
     */
    StringArray(String::class, TypeNames.STRING_TYPE),
    ByteArray(Byte::class),
    CharArray(Char::class),
    ShortArray(Short::class),
    IntArray(Int::class),
    LongArray(Long::class),
    FloatArray(Float::class),
    DoubleArray(Double::class);

    /**
     * The boxed class name is used, for example "java.lang.Integer" for Int and "java.lang.String"
     * for strings.
     */
    private val javaTypeName = elementClass.javaObjectType.name

    fun getJavaTypeName() = javaTypeName

    fun getAttributeValue() = attributeValue

    /**
     * Contains static methods for converting to and from attribute values.
     */
    companion object {
        /**
         * Finds the [ArrayElementType] which matches the given [elementTypeAttributeValue].
         */
        fun fromAttributeValue(elementTypeAttributeValue: String): ArrayElementType =
            values().first { elementTypeAttributeValue == it.getAttributeValue() }

        /**
         * Finds the [ArrayElementType] which matches the given [classAttributeValue].
         */
        fun fromClassName(classAttributeValue: String): ArrayElementType? =
            values().firstOrNull { classAttributeValue == it.getJavaTypeName() }
    }
}
