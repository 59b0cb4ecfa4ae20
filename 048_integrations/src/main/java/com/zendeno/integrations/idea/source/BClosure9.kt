/*
 * Builds a member key from the prefix, then a dot, then whatever the action appends.
 */
package com.zendeno.integrations.idea.source

import com.intellij.openapi.util.Computable

internal class BClosure9<out T>(private val prefix: String, private val builderAction: (StringBuilder, String) -> Unit) :
    Computable<String> {

    override fun compute(): String {
        val builder = StringBuilder()
        builder.append(prefix)

        // No dot for an empty prefix, so "" with BClosure7 gives "<clinit>()".
        if (builder.isNotEmpty()) {
            builder.append('.')
        }
        builderAction(builder, prefix)
        return builder.toString()
    }

}
