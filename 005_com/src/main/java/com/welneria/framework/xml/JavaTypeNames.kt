/*
 * Tag names for the compact XML forms, plus the set of Java primitive type names.
 */
package com.welneria.framework.xml

import kotlin.jvm.javaPrimitiveType

object JavaTypeNames {
    const val OBJECT = "object"
    const val NULL = "null"
    const val CLASS = "class"
    const val VOID = "void"
    const val STRING = "string"
    const val PROPERTY = "property"
    const val ELEMENT = "element"
    const val ARRAY = "array"
    const val ADD = "add"
    const val ENTRY = "entry"

    /**
     * Built from each type's primitive class: boolean, byte, char, short, int, long, float, double
     * and void. requireNotNull makes object initialization fail if any listed class has no
     * primitive form.
     */
    val primitiveTypeNames: Set<String> = listOf(
        Boolean::class,
        Byte::class,
        Char::class,
        Short::class,
        Int::class,
        Long::class,
        Float::class,
        Double::class,
        Void::class
    ).map { requireNotNull(it.javaPrimitiveType).name }.toSet()
}
