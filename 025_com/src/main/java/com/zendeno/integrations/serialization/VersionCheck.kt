package com.zendeno.integrations.serialization

/** Tells whether the running JVM reports a version outside the legacy `1.x` scheme. */
object VersionCheck {
    /**
     * Read once when the class loads; if the property is missing, the empty default does not start
     * with "1." and the JVM counts as modern.
     */
    private val modernJvm: Boolean =
        System.getProperty("java.version", "").let { v ->
            !v.startsWith("1.")
        }

    fun isModernJvm(): Boolean = modernJvm
}
