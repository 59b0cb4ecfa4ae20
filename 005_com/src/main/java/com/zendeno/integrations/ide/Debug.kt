/*
 * Holds debug settings: property names, command-file naming, flags read from system properties,
 * and replaceable hooks for errors and debug logging.
 */
package com.zendeno.integrations.ide

import com.zendeno.integrations.Environment
import com.zendeno.integrations.Platform

const val DEBUG_PROPERTY = "zendeno.debug"
const val DEBUG_IDE_PROPERTY = "zendeno.debugIde"
const val IDE_TEST_PROPERTY = "zendeno.ideTest"
const val IDE_PID_PROPERTY = "zendeno.idePid"

const val COMMAND_FILE_PREFIX = "zendeno_command_"

/**
 * The user name comes from USERNAME on Windows and USER elsewhere, and is read once when this
 * value is initialized.
 */
private val COMMAND_FILES_DIR =
  "zendeno_command_files_" + Environment.getEnv(if (Platform.isWindows()) "USERNAME" else "USER")

val commandFilesDir: String
  get() = COMMAND_FILES_DIR

/**
 * The property is read on every access and lowercased, so "TRUE" also enables it; an unset
 * property gives false.
 */
val isDebug: Boolean
  get() =
    Platform.getSystemProperty(DEBUG_PROPERTY)?.lowercase() ==
      "true"

val isDebugIde: Boolean
  get() =
    Platform.getSystemProperty(DEBUG_IDE_PROPERTY)?.lowercase() ==
      "true"

val isIdeTest: Boolean
  get() =
    Platform.getSystemProperty(IDE_TEST_PROPERTY)?.lowercase() ==
      "true"

var errorHandler: (Throwable) -> Unit = { it.printStackTrace() }

/**
 * The message lambda is passed on only when isDebugIde is true; otherwise this hook never calls
 * it.
 */
var debugLogger: (() -> String) -> Unit = { if (isDebugIde) Platform.logDebug(it) }
var debugPairLogger: (() -> Pair<String, Any?>) -> Unit = { if (isDebugIde) Platform.logDebugPair(it) }
