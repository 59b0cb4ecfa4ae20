/*
 * Collects text and tag blocks in the order of the add calls; buildWith hands this same mutable
 * list back to the panel code.
 */
package com.zendeno.frontend.dialogs

internal class BlockBuilder {
    val blocks: MutableList<InfoBlock> = ArrayList()

    fun addText(text: String) {
        blocks.add(TextBlock(text))
    }

    fun addTag(text: String, tagType: TagStyle, tooltip: String) {
        blocks.add(TagBlock(text, tagType, tooltip))
    }
}
