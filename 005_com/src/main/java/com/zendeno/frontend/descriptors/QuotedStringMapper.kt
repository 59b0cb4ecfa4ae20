/*
 * Function object that wraps a string in double quotes, without escaping.
 */
package com.zendeno.frontend.descriptors

internal object QuotedStringMapper : (String) -> CharSequence {
    override fun invoke(value: String): CharSequence = "\"$value\""
}
