/*
 * Reduces a collection of dotted package names to a minimal sorted set of roots, or to one shared
 * prefix. removeRedundant first drops blank names and any name that starts with a shorter or
 * equal-length entry. commonPrefixOf then walks the segments of the first remaining name. It keeps
 * a shared prefix only when the name where the names part ways has at least three segments.
 */
package com.zendeno.integrations.util

private val rootPackages = listOf("com", "org", "net", "io")
private const val defaultDepth = 2

fun isRootPackage(rootPackage: String) = rootPackages.contains(rootPackage)

fun Collection<String>.toRootPackages(): List<String> {
  if (isEmpty()) {
    return emptyList()
  }

  val nonRedundant = removeRedundant(this)
  val commonPrefix = commonPrefixOf(nonRedundant)
  // A prefix replaces the list only when commonPrefixOf finds one: com.a.x and com.a.y become
  // [com.a], while com.x and com.y stay as two entries.
  val packages = if (commonPrefix.isEmpty()) nonRedundant else setOf(commonPrefix)
  return packages.sorted()
}

fun Collection<String>.findCommonPrefixPackage(): String {
  val nonRedundantPackages = removeRedundant(this)
  // A single survivor is returned whole, because commonPrefixOf yields an empty string when no
  // name differs.
  return if (nonRedundantPackages.size == 1) {
    nonRedundantPackages.first()
  } else {
    commonPrefixOf(nonRedundantPackages)
  }
}

private fun commonPrefixOf(list: List<String>): String {
  if (list.isEmpty()) {
    return ""
  }

  val prefix = StringBuilder()
  for ((index, part) in list.first().split(".").withIndex()) {
    val pos = prefix.length
    if (index > 0) {
      prefix.append(".")
    }
    prefix.append(part)
    val prefixToCheck = "$prefix."
    for (item in list) {
      if (!item.startsWith(prefixToCheck) && item != prefix.toString()) {  // The package covers itself
        // Traces for com.a.b.x against com.a.b.y: the mismatch shows at com.a.b.x, which has three
        // dots, so the text before pos, com.a.b, is returned.
        return if (hasMinDots(prefix, 3)) prefix.substring(0, pos) else ""
      }
    }
  }
  // The loop finishes only when every name matches the whole first name, and then no prefix is
  // reported.
  return ""
}

private fun removeRedundant(collection: Collection<String>): List<String> {
  // Sorting longest first means each entry is checked only against names that could be its prefix.
  // For duplicates such as com.a twice, the first copy is dropped and the second is kept.
  val list = collection.sortedByDescending { it.length }
  val result = mutableListOf<String>()
  for ((index, item) in list.withIndex()) {
    if (item.isBlank()) {
      continue
    }

    val listToCheck = list.subList(index + 1, list.size)
    if (listToCheck.none { item.startsWith(it) }) {
      result += item
    }
  }
  return result
}


private fun hasMinDots(sequence: CharSequence, minSegments: Int): Boolean {
  var dots = 0
  for (c in sequence) {
    if (c == '.') {
      ++dots
    }
  }
  // A name with n dots has n + 1 segments.
  return dots >= minSegments - 1
}
