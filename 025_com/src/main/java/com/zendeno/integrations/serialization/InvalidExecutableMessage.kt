/*
 * Constant debug text reporting that the executable is not valid.
 */
package com.zendeno.integrations.serialization

internal object InvalidExecutableMessage : () -> String {
    override fun invoke(): String {
        return "ZendeNo executable not valid"
    }
}
