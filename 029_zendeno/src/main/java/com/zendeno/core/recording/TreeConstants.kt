/*
 * Holds file-private name constants for unknown methods and the default package.
 */
@file:JvmName("TreeConstants")

package com.zendeno.core.recording

private const val unknownName = "<unknown>"
private const val defaultPackageName = "[default package]"
