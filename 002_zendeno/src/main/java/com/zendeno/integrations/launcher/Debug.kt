/*
 * Holds debug switches read from properties, the command file name and replaceable handlers for
 * errors and logging; log output reaches Diagnostics only while the IDE debug property reads true.
 */
package com.zendeno.integrations.launcher

import com.zendeno.integrations.Diagnostics
import com.zendeno.integrations.Environment

/**
 * Contains constants and methods for the IDE debugging.
 */

private val COMMAND_FILES_NAME: String =
    "zendeno_command_files_${
        Environment.getEnv(if (Diagnostics.isWindows()) "USERNAME" else "USER")
    }"

/**
 * The name is built once, from USERNAME on Windows and USER elsewhere, so each user gets a
 * separate name.
 */
fun getCommandFilesName() : String = COMMAND_FILES_NAME

var THROWABLE_HANDLER: (Throwable) -> Unit = { throwable -> throwable.printStackTrace() }

/**
 * The message is a lambda, so its text is never built while IDE debugging is off; the handler is a
 * var and can be replaced.
 */
internal var DEBUG_LOG_HANDLER: (() -> String) -> Unit = { msg ->
    if (isDebugIde()) {
        Diagnostics.printDebug(msg)
    }
}

internal var DEBUG_PAIR_HANDLER: (() -> Pair<String, Any>) -> Unit = { pair ->
    if (isDebugIde()) {
        Diagnostics.printDebugPair(pair)
    }
}

internal fun isDebug() = isPropertyTrue(DEBUG_PROPERTY)

internal fun isDebugIde() = isPropertyTrue(DEBUG_IDE_PROPERTY)

internal fun isIdeTest() = isPropertyTrue(IDE_TEST_PROPERTY)

/**
 * The same checks and logging under the name Debug, for callers in other packages.
 */
internal object Debug {
    fun debug(message: () -> String) = DEBUG_LOG_HANDLER(message)

    // Reads the same property as the top-level isIdeTest, for callers that go through the Debug
    // object.
    fun isIdeTest() = isPropertyTrue(IDE_TEST_PROPERTY)
}

/**
 * Compared case-insensitively, so "TRUE" also counts; a missing property gives null, which never
 * equals "true", so it reads as false.
 */
private fun isPropertyTrue(propertyName: String) = Diagnostics.getProperty(propertyName)?.lowercase() == "true"

internal const val DEBUG_PROPERTY = "zendeno.debug"

internal const val DEBUG_IDE_PROPERTY = "zendeno.debugIde"

internal const val IDE_TEST_PROPERTY = "zendeno.ideTest"

internal const val IDE_PID_PROPERTY = "zendeno.idePid"

internal const val IDE_INTEGRATION_TEST_ENV = "ZENDENO_IDE_INTEGRATION_TEST"

internal const val COMMAND_FILE_PREFIX = "zendeno_command_"

internal const val TEST_MARKER = "#test#"

internal const val IDE_TEST_PROCESS_NAME = "IdeTestProcess"
