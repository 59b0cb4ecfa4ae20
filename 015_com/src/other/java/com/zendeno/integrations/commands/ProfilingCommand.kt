/*
 * Profiling command that launches a main class or jar with arguments, JVM options, a working
 * directory and a Java home. It turns null boot class path, arguments and JVM arguments into empty
 * values. toLegacyRequest copies every field into a ProfilingRequest.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.protocol.ProfilingRequest
import java.io.File

@Serialize
class ProfilingCommand(
  newWindow: Boolean,
  sessionName: String,
  sourcePath: Array<out File>?,
  classPath: Array<out File>?,
  bootclassPath: Array<out File>?,
  mainClassOrJar: String,
  arguments: String?,
  jvmArguments: String?,
  workingDirectory: File?,
  javaHome: File,
  externalKey: String?
) : AbstractProfilingCommand(newWindow, sessionName, sourcePath, classPath, externalKey)
{

  @Serialize
  val mainClassOrJar = mainClassOrJar

  @Serialize
  val workingDirectory = workingDirectory

  @Serialize
  val javaHome = javaHome

  @Serialize
  val bootclassPath = bootclassPath ?: arrayOf()

  @Serialize
  val arguments = arguments ?: ""

  @Serialize
  val jvmArguments = jvmArguments ?: ""

  override fun toLegacyRequest() =
      ProfilingRequest(
          isNewWindow,
          sessionName,
          sourcePath,
          classPath,
          bootclassPath,
          mainClassOrJar,
          arguments,
          jvmArguments,
          workingDirectory,
          javaHome,
          externalKey
      ).apply{
        // The request constructor takes no session id, so the command's id is copied on
        // afterwards. Without this the request would lack the id from the inherited counter.
        setId(sessionId)
      }

  /**
   * Supplies empty or null values, with File("") standing in for the non-null javaHome.
   */
  @Suppress("UNUSED")
  private constructor() : this(false, "", null, null, null, "", null, null, null, File(""), null)
}
