/*
 * Walks an XMLEncoder tree top-down and replaces recognised void elements with compact property,
 * element, add or entry elements. Each replacement takes the original's position in its parent,
 * and recursion continues into the replacement's children. createEncodedElement tests the patterns
 * in a fixed order, and the first match wins. Single children are wrapped through ValueType as
 * chosen by getValueType. Ids registered beforehand let an idref child be swapped for the
 * registered element before wrapping. The map lives for the whole instance, across every call.
 */
package com.welneria.framework.xml

import org.jdom2.Document
import org.jdom2.Element

/**
 * Rewrites the `void` elements written by [java.beans.XMLEncoder] into a compact form
 * (`property`, `element`, `add` and `entry` elements).
 */
open class XmlElementRewriter {

    /**
     * Keyed by id value; registering an id again replaces the earlier element.
     */
    protected val idElements: MutableMap<String, Element> = mutableMapOf()

    fun registerElement(id: String, element: Element) {
        idElements.put(id, element)
    }

    open fun rewriteTree(element: Element) {
        // Children are read from the returned element, so the walk descends into the replacement,
        // not the detached original.
        rewriteElement(element).children.forEach { rewriteTree(it) }
    }

    protected open fun rewriteElement(element: Element): Element {
        val parent = element.parent
        if (parent is Document) {
            // Only a root still attached to its Document loses version.
            element.removeAttribute("version")
        } else if (parent is Element) {
            createEncodedElement(element)?.let {
                // Setting at the original index keeps sibling order.
                parent.setContent(parent.indexOf(element), it)
                return it
            }
        }
        return element
    }

    private fun createEncodedElement(b: Element): Element? {
        // Example: a void with property="items" and three children matches the first test and
        // becomes a property element holding all three. With one child it falls to the second
        // test.
        return when {
            b.isPropertyWithChildren() -> b.copyPropertyWithChildren()
            b.isPropertyWithChild() -> b.copyPropertyWithChild()
            b.isIndexed() -> b.copyIndexed()
            b.isAddCall() -> b.copyAddCall()
            b.isPutEntry() -> b.copyPutEntry()
            else -> null
        }
    }

    private fun Element.copyPropertyWithChildren(): Element =
        Element("property")
            .also { copyPropertyAttributes(it, this) }
            .also { it.addContent(removeContent()) }

    private fun Element.copyPropertyWithChild(): Element =
        wrapFirstChild("property", p = { copyPropertyAttributes(this, this@copyPropertyWithChild) })

    private fun copyPropertyAttributes(copy: Element, original: Element) {
        // The property attribute is guaranteed by the isProperty checks that precede this call.
        copy.setAttribute("name", requireNotNull(original.getAttributeValue("property")))
        original.getAttributeValue("id")?.let { copy.setAttribute("id", it) }
    }

    private fun Element.copyIndexed(): Element {
        // joinType is true when the parent has no elementType attribute.
        val joinType = parentElement?.getAttribute("elementType") == null
        return wrapFirstChild("element", joinType) {
            setAttribute("index", requireNotNull(this@copyIndexed.getAttributeValue("index")))
        }
    }

    private fun Element.copyAddCall(): Element =
        wrapFirstChild("add")

    private fun Element.copyPutEntry(): Element =
        Element("entry").also { it.addContent(removeContent()) }

    // Wraps the first child (with id references resolved) according to its value type.
    private fun Element.wrapFirstChild(elementType: String, joinType: Boolean = true, p: Element.() -> Unit = {}): Element {
        // Every caller reached here after a check for exactly one or more children, so first() has
        // an element.
        val element = requireNotNull(children.first())
            .resolveIdRef()
        return element.getValueType().wrap(elementType, element, joinType, this@XmlElementRewriter, p)
    }

    private fun Element.resolveIdRef() =
        getAttributeValue("idref")
            ?.let { idElements[it] }
            ?: this

    /**
     * Example: void with property="a" and id="x" has two attributes; hasAttributeCount(1) accepts
     * it, and its two or more children select this branch.
     */
    private fun Element.isPropertyWithChildren(): Boolean =
        name == "void" && hasAttributeCount(1) && getAttribute("property") != null &&
            children.size > 1

    private fun Element.isPropertyWithChild(): Boolean =
        name == "void" && hasAttributeCount(1) && getAttribute("property") != null &&
            children.size == 1

    /**
     * This and the next two tests count attributes directly, so an id attribute makes them fail.
     */
    private fun Element.isIndexed(): Boolean =
        name == "void" && attributes.size == 1 && getAttribute("index") != null &&
            children.size == 1

    private fun Element.isAddCall(): Boolean =
        name == "void" && attributes.size == 1 && getAttributeValue("method") == "add" &&
            children.size == 1

    /**
     * A put call needs exactly a key child and a value child.
     */
    private fun Element.isPutEntry(): Boolean =
        name == "void" && attributes.size == 1 && getAttributeValue("method") == "put" &&
            children.size == 2

    private fun Element.getValueType(): ValueType =
        when {
            isStringValue() -> ValueType.StringValue
            isEnumValue() -> ValueType.Enum
            isNullValue() -> ValueType.NullValue
            isPrimitiveValue() -> ValueType.PrimitiveValue
            isArrayValue() -> ValueType.Array
            else -> ValueType.Object
        }

    private fun Element.isStringValue(): Boolean =
        name == "string" && attributes.size == 0

    private fun Element.isEnumValue(): Boolean =
        name == "object" && getAttributeValue("class") == "java.lang.Enum" &&
            getAttributeValue("method") == "valueOf" && hasAttributeCount(2)

    private fun Element.isNullValue(): Boolean =
        name == "null" && attributes.size == 0

    private fun Element.isPrimitiveValue(): Boolean =
        name in PrimitiveTypes.names && attributes.size == 0

    private fun Element.isArrayValue(): Boolean =
        name == "array" && getAttributeValue("class") != null &&
            getAttributeValue("length") != null && hasAttributeCount(2)

    // Attribute count, not counting an optional "id" attribute.
    private fun Element.hasAttributeCount(count: Int): Boolean =
        attributes.size == count + if (getAttributeValue("id") != null) 1 else 0
}
