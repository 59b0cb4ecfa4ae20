/*
 * Walks an encoder-produced tree top-down and replaces each non-root element inside its parent as
 * the mode dictates. The root only loses its version attribute. Each replacement happens before
 * the walk descends, so recursion continues into the replacement's children. In NORMALIZE mode ids
 * are recorded as enum values are met, so an idref resolves only if its enum came earlier in
 * document order. In FULL mode, shape predicates pick the target element, and ValueKind wraps the
 * single value child.
 */
package com.welneria.framework.xml

import org.jdom2.Document
import org.jdom2.Element

/**
 * Rewrites the raw XML output of [java.beans.XMLEncoder] in place.
 *
 * In [NORMALIZE][NormalizationMode.NORMALIZE] mode, enum values carrying an id are registered in [idElements]
 * and `idref` references to them are replaced by copies without the id. In [FULL][NormalizationMode.FULL]
 * mode, `void` statements are replaced by `property`, `element`, `add` and `entry` elements.
 */
open class ReferenceEncoder(
    private val normalizationMode: NormalizationMode,
) {
    /**
     * Maps an id to a clone of the element that declared it, and a later registration of the same
     * id overwrites the earlier one.
     */
    private val idElements: MutableMap<String, Element> = mutableMapOf()

    /**
     * Gives subclasses the live map rather than a copy.
     */
    protected fun getIdElements(): MutableMap<String, Element> = idElements

    protected fun init() {}

    fun registerId(element: Element): Boolean {
        val id = element.getAttributeValue("id")

        return if (id != null) {
            // A clone is stored so that later rewrites of the tree leave the registered copy
            // unchanged.
            idElements[id] = element.clone()

            true
        } else {
            false
        }
    }

    /**
     * Recursion depth follows the depth of the tree.
     */
    open fun normalizeTree(element: Element) {
        normalizeElement(element)
            .children
            .forEach {
                normalizeTree(it)
            }
    }

    protected open fun normalizeElement(element: Element): Element =
        when (val parent = element.parent) {
            // Root element: only the encoder's version attribute is dropped
            is Document, null -> element.apply { removeAttribute("version") }

            is Element ->
                when (
                    val replacement =
                        when (normalizationMode) {
                            // Any other mode, NONE included, throws IllegalStateException naming
                            // the mode on the first non-root element.
                            NormalizationMode.NORMALIZE -> element.normalizeReference()
                            NormalizationMode.FULL -> element.encodeFull()
                            else -> error(normalizationMode.name)
                        }
                ) {
                    null -> element

                    else ->
                        replacement.apply {
                            // Setting content at the old index keeps sibling order unchanged.
                            parent.setContent(
                                parent.indexOf(element),
                                this,
                            )
                        }
                }

            else -> element
        }

    private fun Element.normalizeReference(): Element? =
        when {
            // An enum with an id is registered and then replaced by a copy without the id. An enum
            // without an id fails registerId and falls through to the idref branch.
            isEnumValue() && registerId(this) -> cloneWithoutId()

            else -> resolveIdref().takeIf { it !== this }?.cloneWithoutId()
        }

    private fun Element.cloneWithoutId(): Element =
        clone()
            .apply {
                removeAttribute("id")
            }

    private fun Element.encodeFull(): Element? =
        when {
            // A property set by more than one statement keeps all its children. They are moved out
            // of the void, which is then replaced.
            isPropertyBlock() ->
                Element("property").apply {
                    this@encodeFull.copyPropertyAttributes(this)
                    addContent(this@encodeFull.removeContent())
                }

            isPropertySingle() ->
                createEncodedElement(
                    "property",
                    declareType = true,
                ) { copyPropertyAttributes(it) }

            // The type is declared only when the parent array has no elementType, matching the
            // default BeanXmlOutputProcessor applies when writing.
            isIndexElement() ->
                createEncodedElement(
                    "element",
                    declareType = parentElement?.getAttribute("elementType") == null,
                ) { copyIndexAttribute(this, it) }

            isAddCall() -> createEncodedElement("add", declareType = true) { noOp(it) }

            // Both the key and value children move over unchanged.
            isEntryCall() ->
                Element("entry").apply {
                    addContent(this@encodeFull.removeContent())
                }

            else -> null
        }

    private fun Element.copyPropertyAttributes(block: Element) {
        block.setAttribute(
            "name",
            requireNotNull(getAttributeValue("property")),
        )
        getAttributeValue("id")?.let {
            block.setAttribute("id", it)
        }
    }

    private fun Element.createEncodedElement(
        elementName: String,
        declareType: Boolean,
        copyAttributes: (Element) -> Unit,
    ): Element {
        // The callers' predicates ensure exactly one child. A reference is resolved first, so it
        // is classified by its registered target.
        val child = requireNotNull(children.first()).resolveIdref()
        return valueKindOf(child).wrap(
            elementName = elementName,
            element = child,
            declareType,
            encoder = this@ReferenceEncoder,
            copyAttributes = copyAttributes,
        )
    }

    private fun Element.resolveIdref(): Element {
        val idref = getAttributeValue("idref")
        return idref?.let { idElements[it] } ?: this
    }

    /**
     * hasAttributeCount tolerates an extra id here, but the index, add and entry checks compare
     * attributes.size with 1. So void property="name" id="v0" matches, while void index="0"
     * id="v0" does not.
     */
    private fun Element.isPropertyBlock(): Boolean =
        name == "void" &&
            hasAttributeCount(1) &&
            getAttribute("property") != null &&
            children.size > 1

    private fun Element.isPropertySingle(): Boolean =
        name == "void" &&
            hasAttributeCount(1) &&
            getAttribute("property") != null &&
            children.size == 1

    private fun Element.isIndexElement(): Boolean =
        name == "void" &&
            attributes.size == 1 &&
            getAttribute("index") != null &&
            children.size == 1

    private fun Element.isAddCall(): Boolean =
        name == "void" &&
            attributes.size == 1 &&
            getAttributeValue("method") == "add" &&
            children.size == 1

    private fun Element.isEntryCall(): Boolean =
        name == "void" &&
            attributes.size == 1 &&
            getAttributeValue("method") == "put" &&
            children.size == 2

    /**
     * Checks run in order, the first match wins, and anything unmatched is treated as Object.
     */
    private fun valueKindOf(element: Element): ValueKind =
        when {
            element.isStringValue() -> ValueKind.StringValue
            element.isEnumValue() -> ValueKind.Enum
            element.isNullValue() -> ValueKind.NullValue
            element.isPrimitiveValue() -> ValueKind.PrimitiveValue
            element.isArrayValue() -> ValueKind.Array
            else -> ValueKind.Object
        }

    private fun Element.isStringValue(): Boolean = name == "string" && attributes.isEmpty()

    /**
     * Besides class and method, an id is the only other attribute allowed.
     */
    private fun Element.isEnumValue(): Boolean =
        name == "object" &&
            getAttributeValue("class") == "java.lang.Enum" &&
            getAttributeValue("method") == "valueOf" &&
            hasAttributeCount(2)

    private fun Element.isNullValue(): Boolean = name == "null" && attributes.isEmpty()

    /**
     * The element name must be one of the names PrimitiveTypeRegistry.all returns, with no
     * attributes.
     */
    private fun Element.isPrimitiveValue(): Boolean =
        name in PrimitiveTypeRegistry.all() &&
            attributes.isEmpty()

    private fun Element.isArrayValue(): Boolean =
        name == "array" &&
            getAttributeValue("class") != null &&
            getAttributeValue("length") != null &&
            hasAttributeCount(2)

    // An optional id attribute does not count towards the expected attributes
    private fun Element.hasAttributeCount(count: Int): Boolean = attributes.size == count + if (getAttributeValue("id") != null) 1 else 0

    private fun copyIndexAttribute(
        element: Element,
        block: Element,
    ) {
        // A missing index throws IllegalArgumentException, although isIndexElement already
        // requires one.
        block.setAttribute(
            "index",
            requireNotNull(element.getAttributeValue("index")),
        )
    }

    /**
     * Passed for add calls, which carry no attributes of their own.
     */
    private fun noOp(element: Element) {}
}
