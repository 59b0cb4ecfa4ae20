/*
 * Collects tags in insertion order for buildTags to return.
 */
package com.zendeno.frontend.tags

class TagListBuilder {

    /**
     * Exposed as a mutable list, and buildTags hands this same list out.
     */
    val tags: MutableList<Tag> = ArrayList()

    fun addText(text: String) {
        tags.add(WrappedTextTag(text))
    }

    fun addTag(text: String, tagType: TagType, tooltip: String) {
        tags.add(StyledTag(text, tagType, tooltip))
    }
}
