/*
 * Stores a Boolean as a JVM system property, written as "true" or "false".
 */
package com.zendeno.integrations

fun setBooleanProperty(name: String, value: Boolean) {
    System.setProperty(name, if (value) "true" else "false")
}
