/*
 * Functional interface for a parameterless action that returns nothing, so a Kotlin lambda can
 * implement it.
 */
package com.welneria.framework.classfile

fun interface Action2 {
    fun run()
}
