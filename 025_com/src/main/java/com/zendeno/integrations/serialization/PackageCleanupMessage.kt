/*
 * Constant debug text announcing cleanup of profiled packages.
 */
package com.zendeno.integrations.serialization

internal object PackageCleanupMessage : () -> String {
    override fun invoke(): String {
        return "profiled packages cleanup"
    }
}
