/*
 * Holds two grouping flags and turns them into readable text. toString gives a sentence such as
 * "Group by class loader and class", or "No grouping" when both flags are off. getDescription
 * gives only the list, or "None".
 */
package com.zendeno.frontend.dominator

data class GroupingOptions(val isGroupByClassLoader: Boolean, val isGroupByClass: Boolean) {

    companion object {
        @JvmField
        val BOTH = GroupingOptions(true, true)

        @JvmField
        val NONE = GroupingOptions(false, false)
    }

    /**
     * Computed once at construction, which is enough because both flags are immutable vals.
     */
    private val description = joinNames("Group by ", "No grouping")

    fun getIsNone() = !isGroupByClass && !isGroupByClassLoader
    override fun toString(): String = description
    fun getDescription(): String = joinNames("", "None")

    // Lists the active groupings as "a", "a and b" or "a, b and c"
    private fun joinNames(prefix : String, empty : String) : String {
        val builder = java.lang.StringBuilder()
        val names = mutableListOf<String>()
        if (isGroupByClassLoader) names.add("class loader")
        if (isGroupByClass) names.add("class")
        if (names.isEmpty()) {
            builder.append(empty)
        } else {
            builder.append(prefix)
            // Worked example with both flags set: names is ["class loader", "class"]. Index 0 gets
            // no separator and index 1, being last, gets " and ", giving "class loader and class".
            names.forEachIndexed { idx, s -> builder.append(if (idx == 0) "" else if (idx == names.size -1) " and " else ", ").append(s)}
        }
        // Upper-cases only the first character, so getDescription returns "Class loader and class"
        // while the prefixed form keeps "Group by …".
        return builder.toString().capitalize()
    }
}
