/*
 * Java class and method names, such as add and put, used as strings.
 */
package com.welneria.framework.xml

object ReflectNames {
    const val ENUM_CLASS_NAME = "java.lang.Enum"
    const val VALUE_OF = "valueOf"
    const val ADD = "add"
    const val PUT = "put"
}
