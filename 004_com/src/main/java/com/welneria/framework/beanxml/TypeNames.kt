package com.welneria.framework.beanxml

import kotlin.jvm.javaPrimitiveType

/**
 * Contains constant element names and associated attribute values
 * for the bean serialized XML file format.
 */
internal object TypeNames {
    /**
     * These strings are element names in stored files, so renaming any of them changes the file
     * format.
     */
    const val OBJECT_TYPE = "object"
    const val NULL_TYPE = "null"
    const val CLASS_TYPE = "class"
    const val VOID_TYPE = "void"
    const val STRING_TYPE = "string"
    const val PROPERTY_TYPE = "property"
    const val ELEMENT_TYPE = "element"
    const val ARRAY_TYPE = "array"
    const val ADD_METHOD = "add"
    const val ENTRY_TYPE = "entry"

    /**
     * A [Set] of names of all primitive types
     */
    val primitiveTypeNames: Set<String> = listOf(
        Boolean::class, Byte::class, Char::class, Short::class, Int::class, Long::class, Float::class, Double::class,
        Void::class,
    ).map { requireNotNull(it.javaPrimitiveType).name }.toSet()
}
