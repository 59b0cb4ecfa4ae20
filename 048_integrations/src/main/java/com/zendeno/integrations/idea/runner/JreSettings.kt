package com.zendeno.integrations.idea.runner

/**
 * What is known about a JRE: its home directory and, from the output of `java -version`, its
 * version line and whether it is a 64 bit JVM.
 */
class JreSettings {
    var homeDir: String = ""
    var version: String = ""
    var is64Bit: Boolean = false
}

/**
 * The stored form of [JrePropertiesCache].
 */
class JreSettingsList {
    var jres: MutableList<JreSettings> = ArrayList()
}
