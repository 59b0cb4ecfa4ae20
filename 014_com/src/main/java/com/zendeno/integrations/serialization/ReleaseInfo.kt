/*
 * Reads the release file found next to the bin directory of the ZendeNo executable into
 * properties, then parses zendenoVersion into major, minor and patch numbers. If the file cannot
 * be found or read, the error is printed and the properties stay empty or partial. Missing or
 * non-numeric parts become 0.
 */
package com.zendeno.integrations.serialization

import java.io.File

class ReleaseInfo(zendenoExecutable: String?) {
  val properties: Map<String, String>
  val majorVersion: Int
  val minorVersion: Int
  val patchVersion: Int

  /**
   * For example, 9.8.1 gives true, while 9.9.0 and 10.0 give false. A missing version reads as
   * 0.0.0, so it also gives true.
   */
  fun needsLegacyProtocol() = (majorVersion == 9 && minorVersion < 9) || majorVersion < 9

  init {
    val properties = HashMap<String, String>()

    try {
      val installDir = findInstallDir(zendenoExecutable)
      if (installDir != null) {
        val releaseFile = File(installDir, RELEASE_FILE)
        if (releaseFile.isFile) {
          releaseFile.forEachLine(action = ReleaseLineHandler(properties))
        }
      }
    } catch (t: Throwable) {
      t.printStackTrace()
    }
    this.properties = properties

    // Splitting on both "." and "_" lets "9_9_1" parse the same as "9.9.1".
    val versionIdentifiers = properties[VERSION_KEY]?.trim()?.split(".", "_")

    majorVersion = versionIdentifiers?.getOrNull(0)?.toIntOrNull() ?: 0
    minorVersion = versionIdentifiers?.getOrNull(1)?.toIntOrNull() ?: 0
    patchVersion = versionIdentifiers?.getOrNull(2)?.toIntOrNull() ?: 0
  }

  private fun findInstallDir(path: String?): File? {
    if (path == null) return null
    val installDir0 = File(path).parentFile
    // handle executable inside a Mac OS bundle
    val installDir1 = if (installDir0 != null) {
      if (installDir0.name == "macos") installDir0.parentFile else installDir0
    } else {
      null
    }
    return installDir1 /* bin */?.parentFile /* install dir */
  }

  companion object {
    private const val RELEASE_FILE = "release"
    private const val VERSION_KEY = "zendenoVersion"
  }
}
