/*
 * Describes a JVM only by host platform and bitness. It always reports itself valid, and its path
 * is a text label rather than a filesystem location.
 */
package com.zendeno.integrations.idea.runner

import com.zendeno.platform.HostPlatform as Platform

class JvmPlatformInfo(private val platform: Platform, private val is64Bit: Boolean) : JvmLocation {
    fun getPlatform(): Platform {
        return platform
    }

    fun is64BitFlag(): Boolean {
        return is64Bit
    }

    override fun isValid() = true

    private val description = "${(if (is64Bit) 64 else 32)} bit JVM on $platform"
    override fun getPath() = description
}
