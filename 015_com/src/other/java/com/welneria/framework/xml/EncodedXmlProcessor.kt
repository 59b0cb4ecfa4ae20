/*
 * Maps the compact tree from XmlElementRewriter back to XMLDecoder's void form while printing.
 * Each element is mapped on its way through process or printElement, so the mapping happens during
 * output. element, property and add nodes go through wrapElement, which converts them via
 * ValueType and wraps the result in void. entry becomes a put call.
 */
package com.welneria.framework.xml

import java.io.Writer
import org.jdom2.Element
import org.jdom2.output.Format
import org.jdom2.output.support.AbstractXMLOutputProcessor
import org.jdom2.output.support.FormatStack
import org.jdom2.util.NamespaceStack

/**
 * Output processor that turns the compact element form produced by [XmlElementRewriter]
 * back into the `void` element form understood by [java.beans.XMLDecoder] while printing.
 */
object EncodedXmlProcessor : AbstractXMLOutputProcessor() {

    override fun process(out: Writer, format: Format, element: Element) {
        super.process(out, format, rewrite(element))
    }

    override fun printElement(out: Writer, fstack: FormatStack, nstack: NamespaceStack, element: Element) {
        super.printElement(out, fstack, nstack, rewrite(element))
    }

    private fun rewrite(element: Element): Element {
        // For element nodes the type comes from the parent's elementType attribute, or an empty
        // string when there is no parent or no such attribute.
        return when (element.name) {
            "element" -> element.parentElement
                ?.getAttributeValue("elementType")
                .orEmpty()
                .let {
                    val copy = wrapElement(element, it)
                    copy.setAttribute("index", element.getAttributeValue("index"))
                    copy
                }
            "property" -> wrapElement(element).also {
                // Restores the property attribute from name and carries id over only when it
                // exists.
                it.setAttribute("property", element.getAttributeValue("name"))
                element.getAttributeValue("id")?.let { i -> it.setAttribute("id", i) }
            }
            "add" -> wrapElement(element).also {
                it.setAttribute("method", "add")
            }
            "entry" -> ContentElement("void", element.content)
                .also { it.setAttribute("method", "put") }
            else -> element
        }
    }

    /**
     * A type attribute on the element takes precedence over valueType. The default is an empty
     * string.
     */
    private fun wrapElement(e: Element, valueType: String = ""): Element =
        ValueType.resolve(e.getAttributeValue("type", valueType)).convert(e)
            .let { createTypedElement("void", it) }

    /**
     * If the converted element has a parent, the new void node is built from that parent's
     * content. Otherwise a fresh void element wraps the converted element alone.
     */
    private fun createTypedElement(elementType: String, element: Element): Element =
        element.parent
            ?.let { ContentElement(elementType, it.content) }
            ?: Element(elementType).also { it.addContent(element) }
}
