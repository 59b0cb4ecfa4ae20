@file:JvmName("AgentLocator")

package com.zendeno.integrations.serialization

import com.zendeno.integrations.Diagnostics
import com.zendeno.integrations.getEnvironmentVariable

/*
 * This component gives access to the generic environment configuration.
 *
 * Most diagnostic information tries to use a provider, which can be set using
 * [errorHandler], [debugHandler] and [debugPairHandler].
 */

const val DEBUG_PROPERTY = "zendeno.debug"
const val DEBUG_IDE_PROPERTY = "zendeno.debugIde"
const val IDE_TEST_PROPERTY = "zendeno.ideTest"

const val IDE_PID_PROPERTY = "zendeno.idePid"

const val COMMAND_PREFIX = "zendeno_command_"

/**
 * Suffixed with the current user name, taken from USERNAME on Windows and USER elsewhere.
 */
val commandFilesName = COMMAND_PREFIX + "files_" + getEnvironmentVariable(if(Diagnostics.isWindows()) "USERNAME" else "USER")

fun isDebug() = isPropertyTrue(DEBUG_PROPERTY)

fun isDebugIde() = isPropertyTrue(DEBUG_IDE_PROPERTY)

fun isIdeTest() = isPropertyTrue(IDE_TEST_PROPERTY)

/**
 * True only for the value true in any letter case; an unset property counts as false.
 */
private fun isPropertyTrue(name: String) = (Diagnostics.getProperty(name))?.lowercase() == "true"

/**
 * Messages are passed as lambdas, so the default handlers build them only when zendeno.debugIde
 * is true.
 */
var debugHandler: (() -> String) -> Unit = ::logDebugMessage

var debugPairHandler: (() -> Pair<String, Any>) -> Unit = ::logDebugPair

private fun logDebugMessage(message: () -> String) {
    if (isDebugIde())
    Diagnostics.printDebug(message)
}

private fun logDebugPair(message: () -> Pair<String, Any>) {
    if (isDebugIde())
        Diagnostics.printDebugPair(message)
}
