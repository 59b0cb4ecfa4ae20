/*
 * Appends the static initializer name with an empty descriptor and ignores the string.
 */
package com.zendeno.integrations.idea.source

internal object BClosure7 : (StringBuilder, String) -> Unit {
    override fun invoke(builder: StringBuilder, s: String) {
        builder.append("<clinit>()")
    }
}
