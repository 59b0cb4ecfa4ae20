/*
 * Private string constants for default packages and unknown method names.
 */
@file:JvmName("Constants")

package com.zendeno.core.jfr

private const val DEFAULT_PACKAGE_NAME: String = "[default package]"
private const val UNKNOWN_METHOD_NAME: String = "<unknown>"
