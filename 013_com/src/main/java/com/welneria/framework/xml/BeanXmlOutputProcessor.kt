/*
 * Turns the condensed elements produced in FULL normalization mode back into XMLEncoder void
 * statements while JDOM writes them out. The top-level process call and each printElement call
 * both pass their element through convertElement, so conversion happens element by element during
 * output. Elements named other than element, property, add or entry are printed unchanged.
 */
package com.welneria.framework.xml

import java.io.Writer
import org.jdom2.Element
import org.jdom2.output.Format
import org.jdom2.output.support.AbstractXMLOutputProcessor
import org.jdom2.output.support.FormatStack
import org.jdom2.util.NamespaceStack

internal object BeanXmlOutputProcessor : AbstractXMLOutputProcessor() {
    override fun process(
        out: Writer,
        format: Format,
        element: Element,
    ) = super.process(
        out,
        format,
        convertElement(element),
    )

    override fun printElement(
        out: Writer,
        fstack: FormatStack,
        nstack: NamespaceStack,
        element: Element,
    ) = super.printElement(out, fstack, nstack, convertElement(element))

    private fun convertElement(element: Element): Element {
        when (element.name) {
            "element" -> {
                // An element with no type attribute of its own takes the parent's elementType,
                // which is why the encoder omits the type under arrays that declare one.
                val elementType =
                    element.parentElement?.getAttributeValue("elementType")
                        ?: ""

                // The index attribute is copied back, so an element with index 2 becomes a void
                // statement with index 2.
                return wrapTypedElement(element, elementType)
                    .apply {
                        setAttribute("index", element.getAttributeValue("index"))
                    }
            }

            "property" -> {
                // The name attribute becomes the property attribute again, and an id is carried
                // over only when present.
                return wrapTypedElement(element, "")
                    .apply {
                        setAttribute("property", element.getAttributeValue("name"))
                        element.getAttributeValue("id")?.let {
                            setAttribute("id", it)
                        }
                    }
            }

            "add" ->
                return wrapTypedElement(element, "")
                    .apply {
                        setAttribute("method", "add")
                    }

            "entry" ->
                return ContentElement("void", element.content)
                    .apply {
                        setAttribute("method", "put")
                    }
        }

        return element
    }

    private fun wrapTypedElement(
        element: Element,
        defaultType: String,
    ): Element {
        // With no type attribute, this returns defaultType, and the empty string is passed on to
        // ValueKind.resolve.
        val type = element.getAttributeValue("type", defaultType)
        return wrapInElement("void", ValueKind.resolve(type).convert(element))
    }

    private fun wrapInElement(
        elementType: String,
        element: Element,
    ): Element =
        element.parent?.let { ContentElement(elementType, it.content) } ?: Element(elementType).apply { addContent(element) }
}
