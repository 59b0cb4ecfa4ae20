/*
 * Base for commands that start a profiling session; it stores source and class paths, with null
 * paths replaced by empty arrays.
 */
package com.zendeno.integrations.commands

import java.io.File

@NeedsWindowActivation
abstract class AbstractProfilingCommand(
    isNewWindow: Boolean,
    sessionName: String,
    sourcePath: Array<out File>?,
    classPath: Array<out File>?,
    externalKey: String?
) : Command(getNextSessionId())
{

  @Serialize
  val sourcePath = sourcePath ?: arrayOf()

  @Serialize
  val classPath = classPath ?: arrayOf()

  @Serialize
  val isNewWindow = isNewWindow

  @Serialize
  val sessionName = sessionName

  @Serialize
  val externalKey = externalKey

  companion object {
    /**
     * Shared by all subclasses, so every constructed command takes the next number as its session
     * id, starting at 1.
     */
    private var nextId = 1

    /**
     * Synchronized so that concurrent constructions never read the same counter value.
     */
    @Synchronized
    private fun getNextSessionId(): String {
      val id = nextId
      nextId++
      return id.toString()
    }
  }
}
