package com.zendeno.integrations.util

private val TOP_LEVEL_DOMAINS = listOf("com", "org", "net", "io")

fun isExcludedPackage(thePackage: String): Boolean {
    // Bare top-level domains, build script packages and META-INF paths are never treated as user
    // packages.
    return TOP_LEVEL_DOMAINS.contains(thePackage) ||
            // gradle kotlin DSL magic
            thePackage.startsWith("gradle.kotlin.dsl.") ||
            thePackage.startsWith("META-INF")
}

/**
 * Reduces the given packages to those that have no shorter prefix in the list. If these share a
 * common parent package with at least two segments, only that package is returned, otherwise the
 * reduced packages, sorted.
 * `a.b.c, a.b.d, a.b.e` -> `a.b`
 * `com.a.b, net.c.d` -> `com.a.b, net.c.d`
 */
fun findPackagePrefixes(packages: Collection<String>): List<String> {
    if (packages.isEmpty()) {
        return emptyList()
    }
    val existingPackages = filterPrefixes(packages)

    val commonPrefix = longestCommonPackage(existingPackages)

    return (if (commonPrefix.isNotEmpty()) setOf(commonPrefix) else existingPackages).sorted()
}

/**
 * Returns the single remaining package after dropping packages that have a shorter prefix in the
 * list, or else the common parent package of the remaining ones.
 */
fun findCommonPrefix(packages: Collection<String>): String {
    val existingPackage = filterPrefixes(packages)
    // A single remaining package is returned as is, even with only one segment.
    if (existingPackage.size == 1) {
        return existingPackage.first()
    }
    // a.b.c, a.b.d, a.b.e -> a.b
    return longestCommonPackage(existingPackage)
}

/**
 * Returns the part of the first package that all packages share, if it has at least two segments
 * and is shorter than the first package, otherwise an empty string.
 */
private fun longestCommonPackage(packages: List<String>): String {
    if (packages.isEmpty()) {
        return ""
    }
    val builder = StringBuilder()
    for ((index, s) in packages.first().split(".").withIndex()) {
        val length = builder.length
        if (index > 0) {
            builder.append(".")
        }
        builder.append(s)
        val candidate = builder.toString()
        val common = packages.any {
            !(it.startsWith("$candidate.") || it == candidate)
        }
        if (common) {
            // builder already holds the segment that not every package shares. Three segments
            // there means the shared part has at least two. For example, a.b.c and a.b.d yield
            // a.b, while com.a.b and net.c.d yield "".
            return if (hasMinDots(builder, MIN_PACKAGE_DEPTH + 1)) builder.substring(0, length) else ""
        }
    }
    // Reached only when every segment of the first package is shared, which gives no prefix
    // shorter than that package.
    return ""
}

private fun filterPrefixes(packages: Collection<String>): List<String> {
    // a.b.c, a.b.d, a.b.e -> a.b.c, a.b.d, a.b.e
    // a.b, a.b.d -> a.b
    val distinctSorted = packages.sortedWith { o1: String, o2: String ->
        (-(o1.length)).compareTo(-(o2.length))
    }
    val filtered = mutableListOf<String>()
    for ((index, s) in distinctSorted.withIndex()) {
        if (s.isNotBlank()) {
            if (distinctSorted.subList(index + 1, distinctSorted.size).none { pkg -> s.startsWith(pkg) }) {
                filtered.add(s)
            }
        }
    }
    return filtered
}

private fun hasMinDots(sequence: CharSequence, number: Int): Boolean {
    // n segments contain n - 1 dots.
    return sequence.count { c -> c == '.' } >= number - 1
}

private const val MIN_PACKAGE_DEPTH = 2
