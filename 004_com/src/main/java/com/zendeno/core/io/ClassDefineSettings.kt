/*
 * Holds the class define on/off switch, read once from the zendeno.jfrClassDefine property with a
 * default of enabled, and the kind numbers for define, error and load events.
 */
package com.zendeno.core.io

object ClassDefineSettings {

    private val classDefineEnabled =
        java.lang.Boolean.parseBoolean(System.getProperty("zendeno.jfrClassDefine", "true"))

    val isClassDefineEnabled: Boolean get() = classDefineEnabled

    const val DEFINE_EVENT_ID = 10
    const val ERROR_EVENT_ID = 11
    const val LOAD_EVENT_ID = 12
}
