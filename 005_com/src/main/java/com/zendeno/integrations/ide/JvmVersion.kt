package com.zendeno.integrations.ide

object JvmVersion {

    /**
     * Whether the running JVM reports a version that does not start with "1.", i.e. Java 9 or later.
     */
    val modernJava = !System.getProperty("java.version", "").startsWith("1.")

}
