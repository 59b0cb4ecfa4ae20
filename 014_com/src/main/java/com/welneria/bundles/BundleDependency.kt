package com.welneria.bundles

import java.io.File
import java.io.FileInputStream
import java.util.jar.JarFile
import java.util.jar.Manifest

// Prints the required bundles of each bundle in the directory that are not found in that directory.
fun printExternalRequirements(args: Array<String>) {
  // args[0] is the directory to scan; each entry is either an unpacked bundle with its own
  // manifest or a jar file.
  val files = File(args[0]).listFiles()
  val bundles = files.mapNotNull { file ->
    if (file.isDirectory) {
      val metaInf = File(file, "META-INF/MANIFEST.MF")
      parseBundle(Manifest(FileInputStream(metaInf)))
    } else if (file.name.endsWith(".jar")) {
      parseBundle(JarFile(file).manifest)
    } else {
      null
    }
  }
  // A requirement counts as external only when no scanned bundle has that symbolic name; bundles
  // with no external requirements are left out of the output.
  val bundleNames = bundles.map { it.first }
  val filteredDeps = bundles.map { (name, deps) ->
    name to deps.filter { it !in bundleNames }
  }.filter { it.second.isNotEmpty() }
  println(filteredDeps)
}

fun parseBundle(manifest: Manifest): Pair<String, List<String>> {
  val bundleAttributes = manifest.mainAttributes
  // Directives after the first semicolon, such as singleton, are not part of the symbolic name.
  val name = bundleAttributes.getValue("Bundle-SymbolicName").substringBefore(";")
  // quoted values are removed first so that commas inside them do not split entries
  val deps = (bundleAttributes.getValue("Require-Bundle") ?: "")
    .replace("\"[^\"]*?\"".toRegex(), "")
    .split(",")
    .map { it.substringBefore(";") }
    .filter { it.isNotEmpty() }
  return name to deps
}
