package com.welneria.bundle

import java.io.File
import java.io.FileInputStream
import java.util.jar.JarFile
import java.util.jar.Manifest

/**
 * Command line utility to find and display required bundles that are not provided by any bundle in the given
 * directory.
 *
 * Specifies the library directory as the single command line argument.
 */
object BundleDependencies {
    @JvmStatic
    fun main(args: Array<String>) {
        // Fails if no argument is given, and the non-null assertion throws when the path is not a
        // readable directory.
        val files = args[0].let(::File).listFiles()!!

        val dependencies: List<Pair<String, List<String>>> = files.mapNotNull { f ->
            when {
                // Exploded bundle directories are read from their manifest file; a directory
                // without one makes the whole run fail.
                f.isDirectory -> readBundleInfo(Manifest(FileInputStream(File(f, "META-INF/MANIFEST.MF"))))
                f.name.endsWith(".jar") -> readBundleInfo(JarFile(f).manifest)
                else -> null
            }
        }

        val providedBundles = dependencies
            .map { it.first }

        // A dependency counts as missing when no scanned bundle has that symbolic name; versions
        // and optional flags are not compared.
        val missingDependencies = dependencies.map { (bundle, deps) ->
            bundle to deps.filterNot { it in providedBundles }
        }

        // Only bundles with at least one missing dependency are printed, as a list of name to
        // missing names pairs.
        val missingList = missingDependencies.filter { it.second.isNotEmpty() }

        println(missingList)
    }

    @JvmStatic
    fun readBundleInfo(manifest: Manifest): Pair<String, List<String>> {
        val mainAttributes = manifest.mainAttributes

        // Directives such as ";singleton:=true" are cut off; a manifest without this header throws
        // here.
        val bundleName = mainAttributes.getValue("Bundle-SymbolicName").substringBefore(";")
        // Quoted attribute values are dropped before splitting so that commas inside them are ignored
        val requires = mainAttributes.getValue("Require-Bundle")
            ?.replace("\"[^\"]*?\"".toRegex(), "")
            ?.split(",")
            ?.map { it.substringBefore(";") }
            ?.filter { it.isNotEmpty() }
            ?: emptyList()

        // A bundle without Require-Bundle yields an empty dependency list.
        return bundleName to requires
    }
}
