/*
 * Reads the zendeno.jfrClassDefine system property once. When it is unset the value is true; any
 * value other than "true" (ignoring case) gives false.
 */
package com.zendeno.core.jfr.probes

private val DEFINE_ENABLED = System.getProperty("zendeno.jfrClassDefine", "true").toBoolean()
private const val LOAD_EVENT_ID = 10
private const val DEFINE_EVENT_ID = 11
private const val UNLOAD_EVENT_ID = 12

fun isDefineEnabled(): Boolean = DEFINE_ENABLED
