/*
 * Models two independent grouping switches, by class loader and by class, and turns them into
 * localized display text. Both labels come from the same builder. It lists the enabled groupings
 * joined with a localized "and", or falls back to a fixed message when neither switch is on.
 */
package com.zendeno.frontend.biggestobjects

import com.welneria.framework.localization.ListFormatter
import com.zendeno.frontend.FrontendMessages

data class GroupingOption(val isGroupByClassLoader: Boolean, val isGroupByClass: Boolean) {

    val isNoGrouping get() = !isGroupByClass && !isGroupByClassLoader

    override fun toString() = label

    /**
     * Computed once per instance, so the message lookups run at construction and not on each
     * toString call.
     */
    private val label = run {
        val prefix = FrontendMessages.getMessage("group.by.label") + " "
        buildLabel(prefix, FrontendMessages.getMessage("no.grouping.label"))
    }

    fun getNoneGroupLabel(): String {
        return buildLabel("", FrontendMessages.getMessage("none.group.label"))
    }

    private fun buildLabel(prefix: String, suffix: String): String {
        val text = StringBuilder()

        val parts = mutableListOf<String>()
        if (isGroupByClassLoader) {
            parts.add(FrontendMessages.getMessage("class.loader.group.label"))
        }
        if (isGroupByClass) {
            parts.add(FrontendMessages.getMessage("class.group.label"))
        }

        // Assemble the parts, e.g. 'Class Loader and Class' or 'Class Loader'
        if (parts.isEmpty()) {
            text.append(suffix)
        } else {
            text.append(prefix)
            ListFormatter.appendTo(parts, ListFormatter.ListConjunction.AND, text)
        }

        // Only the first character is capitalized, so with the empty prefix used by
        // getNoneGroupLabel the first group name still starts in upper case.
        return text.toString().replaceFirstChar(Char::uppercase)
    }

    companion object {

        @JvmField
        val NO_GROUPING = GroupingOption(false, false)
        @JvmField
        val GROUP_BY_BOTH = GroupingOption(true, true)
    }
}
