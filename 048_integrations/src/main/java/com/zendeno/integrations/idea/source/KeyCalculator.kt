/*
 * A key prefix paired with a test of which key names are accepted.
 */
package com.zendeno.integrations.idea.source

interface KeyCalculator {
    fun keyPrefix(): String

    fun accepts(keyName: String): Boolean
}
