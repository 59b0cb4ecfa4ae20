package com.welneria.framework.beanxml

import org.jdom2.Content
import org.jdom2.Element

/**
 * Represents a fixed list of [content][Content] objects wrapped in a named [Element]. The content and children are
 * read from that list, [removeContent] returns a copy of it, and cloning returns a plain [Element] with the cloned
 * content added.
 */
class ContentElement(name: String, content: List<Content>) : Element(name) {
    /**
     * The list is kept as given and never copied, so changes to the caller's list show through
     * here.
     */
    private val content: List<Content> = content

    override fun getContent(): List<Content> = content
    override fun getChildren(): List<Element> = content.filterIsInstance<Element>()
    /**
     * Returns a mutable copy; the wrapped content itself is not removed or changed.
     */
    override fun removeContent(): List<Content> = content.toMutableList()
    /**
     * Returns the first direct child element with that name, or null if none matches.
     */
    override fun getChild(cname: String?): Element? = content.filterIsInstance<Element>().firstOrNull { it.name == cname }

    // Just returns a basic element with no transparent wrapper representation
    override fun clone(): Element = Element(name).also { clone ->
        content.forEach { clone.addContent(it.clone()) }
    }
}
