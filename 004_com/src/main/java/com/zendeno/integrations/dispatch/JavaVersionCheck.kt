package com.zendeno.integrations.dispatch

/**
 * `true` for all Java versions except for the 1.x versions. All later versions are modern versions.
 */
val IS_MODERN_JAVA = !(System.getProperty("java.version", "").startsWith("1."))
