/*
 * Declares the native functions that NativeWindows calls and the JVM word size that picks its
 * library name, which defaults to 64-bit when the property is absent.
 */
package com.zendeno.integrations.util

internal val is64Bit: Boolean = System.getProperty("sun.arch.data.model", "64") == "64"

internal external fun allowSetForegroundWindow0(processId: Int): Boolean

internal external fun getPid0(): Boolean

internal external fun getShortPathName0(longPath: String): String
