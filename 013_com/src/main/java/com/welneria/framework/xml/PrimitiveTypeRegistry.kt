package com.welneria.framework.xml

/**
 * Element names that [java.beans.XMLEncoder] writes for values of the primitive types and their
 * wrappers, for example `<int>5</int>`.
 */
object PrimitiveTypeRegistry {
    private val names: Set<String> =
        setOf("boolean", "byte", "char", "short", "int", "long", "float", "double")

    fun all(): Set<String> = names
}
