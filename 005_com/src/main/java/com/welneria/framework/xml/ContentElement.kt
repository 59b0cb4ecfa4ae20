package com.welneria.framework.xml

import org.jdom2.Content
import org.jdom2.Element

// Element that exposes a given content list instead of owning its own children.
class ContentElement(
    name: String,
    private val content: List<Content>
) : Element(name) {
    override fun getContent(): List<Content> = content

    override fun getChildren(): List<Element> = content.filterIsInstance<Element>()

    override fun removeContent(): List<Content> = content.toMutableList()

    override fun getChild(cname: String?): Element? = children.firstOrNull { it.name == cname }

    override fun clone(): Element = Element(name).apply {
        this@ContentElement.content.forEach { addContent(it.clone()) }
    }
}
