package com.zendeno.integrations

/**
 * Access to the process environment.
 */
object Environment {
    /**
     * Null when the variable is not set.
     */
    fun getEnv(name: String): String? = System.getenv(name)
}
