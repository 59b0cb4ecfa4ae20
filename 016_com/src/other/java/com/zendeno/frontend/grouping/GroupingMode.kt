/*
 * Models which of two grouping dimensions, class loader and class, are active, and renders that
 * choice as a localized label with its first letter capitalized. The label is built once from
 * message lookups and returned by toString. getNoGroupingLabel builds a variant with no prefix and
 * a different empty-case text.
 */
package com.zendeno.frontend.grouping

import com.welneria.framework.text.ListJoiner
import com.zendeno.frontend.FrontendMessages
import java.util.Locale

data class GroupingMode(val isGroupByClassLoader: Boolean, val isGroupByClass: Boolean) {
    /**
     * Computed in the initializer, so message lookups run once per instance; copy() builds a new
     * instance and recomputes it.
     */
    private val label: String = buildLabel(
        FrontendMessages.getMessage("group.by.label") + " ",
        FrontendMessages.getMessage("no.grouping.label")
    )

    val isNoGrouping: Boolean
        get() = !isGroupByClass && !isGroupByClassLoader

    override fun toString(): String = label

    fun getNoGroupingLabel(): String = buildLabel("", FrontendMessages.getMessage("none.group.label"))

    companion object {
        @JvmField
        val BY_LOADER_AND_CLASS: GroupingMode = GroupingMode(isGroupByClassLoader = true, isGroupByClass = true)

        @JvmField
        val NONE: GroupingMode = GroupingMode(isGroupByClassLoader = false, isGroupByClass = false)
    }

    private fun buildLabel(prefix: String, emptyLabel: String): String {
        val label = StringBuilder()
        val fields = ArrayList<String>()
        if (isGroupByClassLoader) {
            fields.add(FrontendMessages.getMessage("class.loader.group.label"))
        }
        if (isGroupByClass) {
            fields.add(FrontendMessages.getMessage("class.group.label"))
        }
        // With neither flag set the prefix is dropped and only emptyLabel is used, so NONE renders
        // as the no-grouping message.
        if (fields.isEmpty()) {
            label.append(emptyLabel)
        } else {
            label.append(prefix)
            ListJoiner.appendJoined(fields, ListJoiner.Conjunction.AND, label)
        }

        // Capitalize the first character of the label
        val labelString = label.toString()
        // Locale.ROOT keeps the uppercasing independent of the default locale; the emptiness check
        // avoids substring failing on an empty label.
        return if (labelString.isNotEmpty()) {
            labelString.substring(0, 1).uppercase(Locale.ROOT) + labelString.substring(1)
        } else {
            labelString
        }
    }

}
