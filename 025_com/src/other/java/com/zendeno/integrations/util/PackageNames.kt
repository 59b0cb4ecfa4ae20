package com.zendeno.integrations.util

private val TOP_LEVEL_DOMAINS = listOf("com", "org", "net", "io")
private const val MIN_SEGMENTS = 2

/**
 * True for bare top-level domains and for Gradle Kotlin DSL packages.
 */
fun isRootPackage(rootPackage: String): Boolean =
  rootPackage in TOP_LEVEL_DOMAINS || rootPackage.startsWith("gradle.kotlin.dsl.")

/**
 * The top package must not contain dots and is typically sufficient, but others
 * are sometimes specified as well. This method finds packages that have no
 * common prefix, and for packages with common prefix chooses the longest prefix
 * such that there are at least two path segments in the prefix.
 */
fun Collection<String>.commonPackages(): List<String> {
    if (isEmpty()) {
        return emptyList()
    }
    // After dropping nested entries, a single package has no mismatching segment, so commonPrefix
    // returns "" and the package itself is returned.
    val packagesWithoutNested = dropNestedPackages(this)
    val commonPrefix = commonPrefix(packagesWithoutNested)
    return (if (commonPrefix.isNotEmpty()) setOf(commonPrefix) else packagesWithoutNested).sorted()
}

fun Collection<String>.commonPackage(): String {
    val packagesWithoutNested = dropNestedPackages(this)
    if (packagesWithoutNested.size == 1) {
        return packagesWithoutNested.first()
    }
    return commonPrefix(packagesWithoutNested)
}

/**
 * Returns the longest shared prefix of at least two segments. For example, "com.a.b.x" and
 * "com.a.b.y" give "com.a.b", while "com.a" and "com.b" give "". Empty input gives "".
 */
private fun commonPrefix(packages: List<String>): String {
    if (packages.isEmpty()) {
        return ""
    }
    val sb = StringBuilder()
    for ((index, segment) in packages.first().split(".").withIndex()) {
        val beforeLength = sb.length
        if (index > 0) {
            sb.append(".")
        }
        sb.append(segment)
        val prefix = "$sb."
        val mismatch = packages.any { !it.startsWith(prefix) && !it.contentEquals(sb) }
        if (mismatch) {
            // sb already includes the mismatching segment, so three segments here means two before
            // it.
            return if (sb.hasMinimumDepth(MIN_SEGMENTS + 1)) {
                sb.substring(0, beforeLength)
            } else {
                ""
            }
        }
    }
    return ""
}

/**
 * Drops blank entries and every entry that starts with a shorter or equal-length entry. Duplicates
 * therefore collapse to one.
 */
private fun dropNestedPackages(packages: Collection<String>): List<String> =
        packages.sortedByDescending { it.length }
                .let { sorted ->
                    sorted.filterIndexed { index, path ->
                        path.isNotBlank()
                                && sorted.subList(index + 1, sorted.size).none { nestedPath -> path.startsWith(nestedPath) }
                    }
                }

private fun CharSequence.hasMinimumDepth(numSegments: Int) = count { it == '.' } >= numSegments - 1
