package com.welneria.framework.beanxml

/**
 * Contains common strings used for reflection-based lookups of classes and methods.
 */
object ReflectionNames {
    /**
     * Used for reflective lookups by name, so each must match the platform class and method names
     * exactly.
     */
    const val ENUM_CLASS_NAME = "java.lang.Enum"
    const val VALUE_OF_METHOD = "valueOf"
    const val ADD_METHOD = "add"
    const val PUT_METHOD = "put"
}
