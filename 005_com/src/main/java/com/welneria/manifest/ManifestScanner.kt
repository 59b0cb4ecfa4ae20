/*
 * Reads the manifest of every subdirectory and .jar in the directory named by the first argument,
 * then prints each bundle that requires bundles absent from that set. main turns each manifest
 * into a name-to-requirements pair through parseManifest, drops satisfied requirements, and prints
 * the remaining pairs as one list.
 */
package com.welneria.manifest

import java.io.File
import java.io.FileInputStream
import java.util.jar.JarFile
import java.util.jar.Manifest

/**
 * Tool to find OSGi bundles that require bundles which are not present in the given directory.
 */
object ManifestScanner {

    @JvmStatic
    fun main(args: Array<String>) {

        // For a missing or non-directory path, listFiles returns null, so requireNotNull throws;
        // other files are skipped.
        requireNotNull(File(args[0]).listFiles())
            .mapNotNull {
                if(it.isDirectory) {
                    parseManifest(Manifest(FileInputStream(File(it, "META-INF/MANIFEST.MF"))))
                } else if(it.name.endsWith(".jar")) {
                    parseManifest(JarFile(it).manifest)
                } else {
                    null
                }
            }
            .let {
                val allBundles = it.map { it.first }
                it.map { entry: Pair<String, List<String>> -> entry.first to entry.second.filter { it !in allBundles } }
            }
            .filter { it.second.isNotEmpty() }
            .let(::println)
    }

    @JvmStatic
    fun parseManifest(manifest: Manifest): Pair<String, List<String>> {
        val mainAttributes = manifest.mainAttributes
        val bundleName = mainAttributes.getValue("Bundle-SymbolicName").substringBefore(";")
        // Quoted values are removed before splitting because they can contain commas:
        // a;bundle-version="[1,2)",b yields a and b.
        return bundleName to (mainAttributes.getValue("Require-Bundle") ?: "")
            .replace("\"[^\"]*?\"".toRegex(), "") // Remove quoted values. We just need the name
            .split(",")
            .map { it.substringBefore(";") }
            .filter { it.isNotEmpty() }
    }
}
