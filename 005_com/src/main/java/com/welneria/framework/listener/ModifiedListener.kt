/*
 * Single-method callback interface that can be written as a Kotlin lambda because it is a fun
 * interface.
 */
package com.welneria.framework.listener

fun interface ModifiedListener {
    fun modified()
}
