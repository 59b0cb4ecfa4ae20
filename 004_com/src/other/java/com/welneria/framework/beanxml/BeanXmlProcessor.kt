/*
 * Prints JDOM elements as XML while turning the full form's element, property, add and entry
 * elements back into the void elements that XMLDecoder reads. process handles the top element and
 * printElement handles every nested one. Each passes the rewritten element to the base printer,
 * and other names pass through unchanged.
 */
package com.welneria.framework.beanxml

import java.io.Writer
import org.jdom2.Element
import org.jdom2.output.Format
import org.jdom2.output.support.AbstractXMLOutputProcessor
import org.jdom2.output.support.FormatStack
import org.jdom2.util.NamespaceStack

internal object BeanXmlProcessor : AbstractXMLOutputProcessor() {

    public override fun process(out: Writer, format: Format, element: Element) =
        super.process(out, format, transformElement(element))

    override fun printElement(out: Writer, fstack: FormatStack, nstack: NamespaceStack, element: Element) =
        super.printElement(out, fstack, nstack, transformElement(element))

    private fun transformElement(element: Element): Element = when (element.name) {
        "element" -> {
            // The enclosing collection's elementType is the default type when the element has no
            // type attribute. It is empty when absent.
            val collectionType = element.parentElement?.getAttributeValue("elementType") ?: ""
            createTypedElement(element, collectionType).apply {
                setAttribute("index", element.getAttributeValue("index"))
            }
        }
        "property" -> {
            createTypedElement(element).apply {
                // name goes back to property and id is kept, which reverses
                // copyPropertyAttributes.
                setAttribute("property", element.getAttributeValue("name"))
                element.getAttributeValue("id")?.let { setAttribute("id", it) }
            }
        }
        "add" -> createTypedElement(element).apply {
            setAttribute("method", "add")
        }
        "entry" -> ContentElement(VOID, element.content).apply {
            setAttribute("method", "put")
        }
        else -> element
    }

    private fun createTypedElement(element: Element, collectionType: String = ""): Element {
        val typeName = element.getAttributeValue(ATTRIBUTE_TYPE, collectionType)
        return wrapElement(VOID, ValueKind.kindOf(typeName).wrap(element))
    }

    private fun wrapElement(surroundingElementName: String, childElement: Element): Element {
        val parent = childElement.parent
        // JDOM refuses to add content that already has a parent, so an attached child is
        // surrounded through a ContentElement over its parent's content instead.
        val surroundingElement = if (parent != null) {
            ContentElement(surroundingElementName, parent.content)
        } else {
            Element(surroundingElementName).apply {
                addContent(childElement)
            }
        }
        return surroundingElement
    }
}
