/*
 * Reads zendeno.jfrClassDefine once at class initialization. The default is true, and any value
 * other than true (in any case) turns define off.
 */
package com.zendeno.core.jfr.probe

private val classDefineEnabled = java.lang.Boolean.parseBoolean(System.getProperty("zendeno.jfrClassDefine", "true")!!)

fun isClassDefineEnabled(): Boolean {
    return classDefineEnabled
}

private const val LOAD_KIND = 10
private const val UNLOAD_KIND = 11
private const val DEFINE_KIND = 12
