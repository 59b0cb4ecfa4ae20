/*
 * Singleton Boolean supplier whose invocation always returns false, for callers expecting a
 * function.
 */
package com.zendeno.integrations.ide

object FalseSupplier : () -> Boolean {
    val `false`: Boolean
        get() {
            return false
        }

    override fun invoke(): Boolean {
        return `false`
    }
}
