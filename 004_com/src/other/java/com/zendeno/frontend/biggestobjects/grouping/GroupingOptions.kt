/*
 * Builds the display text for a biggest-objects grouping choice from two flags. Labels come from
 * FrontendMessages, and the description used by toString is built once at construction.
 */
package com.zendeno.frontend.biggestobjects.grouping

import com.welneria.framework.util.ListUtils
import com.zendeno.frontend.FrontendMessages

data class GroupingOptions(val isGroupByClassLoader: Boolean, val isGroupByClass: Boolean) {
    override fun toString(): String {
        return description
    }

    /**
     * True only when both flags are false, which is the case the companion's groupByNone instance
     * holds.
     */
    val isNoGrouping get() = !isGroupByClass && !isGroupByClassLoader

    fun getNoneLabel(): String {
        val label = FrontendMessages.getString("none.group.label")
        return buildLabel("", label)
    }

    /**
     * Assigned in the init block, where the constructor flags are already set, so buildLabel can
     * read them there.
     */
    private val description: String

    init {
        val label = FrontendMessages.getString("group.by.label") + " "
        val label2 = FrontendMessages.getString("no.grouping.label")
        description = buildLabel(label, label2)
    }

    /**
     * Collects the class loader label first, then the class label. With no items it returns the
     * no-grouping label. Otherwise it appends the prefix and joins the items with ListUtils using
     * the AND operator, then capitalizes the text.
     */
    private fun buildLabel(prefix: String, noGroupingLabel: String): String {
        return mutableListOf<String>().also { items ->
            if (isGroupByClassLoader) items.add(FrontendMessages.getString("class.loader.group.label"))
            if (isGroupByClass) items.add(FrontendMessages.getString("class.group.label"))
        }.let {
            buildString {
                if (it.isEmpty()) append(noGroupingLabel) else {
                    append(prefix)
                    ListUtils.concatenateWithList(it, ListUtils.Operator.AND, this)
                }
            }.capitalize()
        }
    }

    companion object {
        @JvmField
        val groupByBoth = GroupingOptions(true, true)

        @JvmField
        val groupByNone = GroupingOptions(false, false)
    }
}
