/*
 * Before JDOM prints an element, normalize turns compact child forms into void elements. An
 * element or property becomes a typed element wrapped in void, carrying an index or property
 * attribute. An add becomes void with method="add", and an entry becomes void with method="put"
 * that keeps its content; any other name passes through unchanged. Both process and printElement
 * call normalize, so the root is rewritten, and so is each nested element that is printed through
 * printElement.
 */
package com.welneria.framework.xml

import java.io.Writer
import org.jdom2.Element
import org.jdom2.output.Format
import org.jdom2.output.support.AbstractXMLOutputProcessor
import org.jdom2.output.support.FormatStack
import org.jdom2.util.NamespaceStack

// Rewrites the compact element forms back into the "void" elements understood by XMLDecoder while printing.
object TypedElementOutputProcessor : AbstractXMLOutputProcessor() {
    override fun process(
        out: Writer,
        format: Format,
        element: Element
    ) {
        super.process(out, format, normalize(element))
    }

    override fun printElement(
        out: Writer,
        fstack: FormatStack,
        nstack: NamespaceStack,
        element: Element
    ) {
        super.printElement(out, fstack, nstack, normalize(element))
    }

    private fun normalize(element: Element): Element = when (element.name) {
        "element" -> {
            // An element with no type attribute of its own takes its parent's elementType, e.g.
            // "int" under a parent with elementType="int"; the result is an empty string when
            // neither is set.
            val typeName = element.parentElement?.getAttributeValue(XmlNames.ELEMENT_TYPE).orEmpty()
            createTypedElement(element, typeName).apply {
                setAttribute("index", element.getAttributeValue("index"))
            }
        }
        "property" -> createTypedElement(element, "").apply {
            setAttribute("property", element.getAttributeValue(XmlNames.NAME))
            element.getAttributeValue(XmlNames.ID)?.let { setAttribute(XmlNames.ID, it) }
        }
        "add" -> createTypedElement(element, "").apply {
            setAttribute("method", ReflectNames.ADD)
        }
        "entry" -> ContentElement("void", element.content).apply {
            setAttribute("method", ReflectNames.PUT)
        }
        else -> element
    }

    private fun createTypedElement(
        element: Element,
        inheritedType: String
    ): Element {
        val handler = ElementTypeRegistry
        // The element's own type attribute takes precedence over the inherited type.
        val typeName = element.getAttributeValue(XmlNames.TYPE, inheritedType)
        val typedElement = handler.findHandler(typeName).createElement(element)
        return "void".wrapWithParent(typedElement)
    }

    private fun String.wrapWithParent(typedElement: Element): Element {
        // If the handler's element is already attached, the void wrapper shares its parent's
        // content list through ContentElement instead of moving the element; a detached element is
        // added as the wrapper's only child.
        val parent = typedElement.parent
        return if (parent != null) {
            ContentElement(this, parent.content)
        } else {
            Element(this).apply { addContent(typedElement) }
        }
    }
}
