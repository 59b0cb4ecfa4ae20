/*
 * Rewrites an XMLEncoder bean tree in place into the full or the normalized form chosen by
 * EncodingType. normalizeTree walks the tree top-down, and normalizeElement swaps each child for
 * its replacement before that child's children are visited. Shape predicates pick the rewrite, and
 * elementsById holds clones of registered values so that later idref elements can be resolved to
 * copies of them.
 */
package com.welneria.framework.beanxml

import org.jdom2.Document
import org.jdom2.Element

internal open class ElementNormalizer(private val encodingType: EncodingType) {
    /**
     * Filled by registerElement and read by resolveReference. An idref resolves only if its id was
     * registered earlier in the walk, and a repeated id overwrites the earlier clone.
     */
    protected val elementsById: MutableMap<String, Element> = mutableMapOf()

    open fun normalizeTree(element: Element) {
        // The replacement is already in the tree when its children are taken, so the content moved
        // into a new property element is visited next.
        normalizeElement(element).children.forEach(this::normalizeTree)
    }

    protected open fun normalizeElement(element: Element): Element {
        val parent = element.parent
        val resultElement = when {
            // After detachRootElement the root's parent is null, so it lands here and only loses
            // version.
            parent is Document || parent == null -> {
                element.removeAttribute("version")
                element
            }
            // A null result leaves the original where it is. Otherwise setContent puts the
            // replacement at the original index, which keeps sibling order. NONE reaches error and
            // throws.
            parent is Element -> when (encodingType) {
                EncodingType.NORMALIZE -> resolveNormalized(element)
                EncodingType.FULL -> toFullForm(element)
                else -> error(encodingType.name)
            }?.also { parent.setContent(parent.indexOf(element), it) } ?: element
            else -> element
        }

        return resultElement
    }

    private fun resolveNormalized(element: Element): Element? =
        if (isEnumValue(element) && registerElement(element)) {
            element.cloneWithoutId()
        } else resolveReference(element).takeUnless { it == element }?.cloneWithoutId()

    private fun Element.cloneWithoutId() = clone().apply { removeAttribute(ATTRIBUTE_ID) }

    private fun toFullForm(element: Element): Element? =
        if (isPropertyWithChildren(element)) {
            Element("property").apply {
                copyPropertyAttributes(this@apply, element)
                addContent(element.removeContent())
            }
        } else if (isSingleProperty(element)) {
            createEncodedElement(element, "property") { copyPropertyAttributes(it, element) }
        } else if (isIndexedVoid(element)) {
            // When the parent collection declares elementType, the type is left out because
            // includeType is false.
            val parentElementType = element.parentElement?.getAttribute(ATTRIBUTE_ELEMENT_TYPE)
            createEncodedElement(element, "element", parentElementType == null) {
                it.setAttribute(ATTRIBUTE_INDEX, requireNotNull(element.getAttributeValue(ATTRIBUTE_INDEX)))
            }
        } else if (isAddVoid(element)) {
            createEncodedElement(element, "add")
        } else if (isPutVoid(element)) {
            // The key and value children of put move into entry in their original order.
            Element("entry").apply {
                addContent(element.removeContent())
            }
        } else {
            null
        }

    fun registerElement(valueElement: Element): Boolean {
        val id = valueElement.getAttributeValue(ATTRIBUTE_ID)
        return if (id != null) {
            // A deep clone is stored, so later changes to the live tree do not alter what idrefs
            // resolve to.
            elementsById[id] = valueElement.clone()
            true
        } else false
    }

    private fun copyPropertyAttributes(target: Element, source: Element) {
        target.setAttribute(ATTRIBUTE_NAME, requireNotNull(source.getAttributeValue(ATTRIBUTE_PROPERTY)))
        source.getAttributeValue(ATTRIBUTE_ID)?.let { target.setAttribute(ATTRIBUTE_ID, it) }
    }

    private fun createEncodedElement(
        element: Element,
        elementName: String,
        includeType: Boolean = true,
        function: (Element) -> Unit = {}
    ): Element? {
        // Only the first child is used, and an empty child list makes first() throw. An idref
        // child is swapped for its registered clone before it is classified.
        val value = resolveReference(requireNotNull(element.children.first()))
        return valueKindOf(value).wrap(elementName, value, includeType, this, function)
    }

    private fun resolveReference(element: Element): Element =
        element.getAttributeValue(ATTRIBUTE_IDREF)?.let { elementsById[it] } ?: element

    /**
     * hasExactAttributes(element, 1) admits property plus an optional id. For example, a void with
     * property and id has 2 attributes, which matches 1 + 1.
     */
    private fun isPropertyWithChildren(element: Element): Boolean =
        element.name == VOID && hasExactAttributes(element, 1) && element.getAttribute(ATTRIBUTE_PROPERTY) != null && element.children.size > 1

    private fun isSingleProperty(element: Element): Boolean =
        element.name == VOID && hasExactAttributes(element, 1) && element.getAttribute(ATTRIBUTE_PROPERTY) != null && element.children.size == 1

    /**
     * Unlike the property checks, exactly one attribute is allowed here, so a void that also has
     * an id is not matched.
     */
    private fun isIndexedVoid(element: Element): Boolean =
        element.name == VOID && element.attributes.size == 1 && element.getAttribute("index") != null && element.children.size == 1

    private fun isAddVoid(element: Element): Boolean =
        element.name == VOID && element.attributes.size == 1 && element.getAttributeValue(ATTRIBUTE_METHOD) == "add" && element.children.size == 1

    private fun isPutVoid(element: Element): Boolean =
        element.name == VOID && element.attributes.size == 1 && element.getAttributeValue(ATTRIBUTE_METHOD) == "put" && element.children.size == 2

    /**
     * The checks run in order and the first match wins. Anything unmatched, such as an object with
     * extra attributes, falls to Object.
     */
    private fun valueKindOf(element: Element): ValueKind = when {
        isStringValue(element) -> ValueKind.StringValue
        isEnumValue(element) -> ValueKind.Enum
        isNullValue(element) -> ValueKind.NullValue
        isPrimitiveValue(element) -> ValueKind.PrimitiveValue
        isArrayValue(element) -> ValueKind.Array
        else -> ValueKind.Object
    }

    private fun isStringValue(element: Element) = element.name == "string" && element.attributes.size == 0

    private fun isEnumValue(element: Element) =
        element.name == "object" && element.getAttributeValue("class") == "java.lang.Enum" && element.getAttributeValue(ATTRIBUTE_METHOD) == "valueOf" && hasExactAttributes(element, 2)

    private fun isNullValue(element: Element) = element.name == "null" && element.attributes.size == 0

    private fun isPrimitiveValue(element: Element) =
        element.name in PrimitiveTypes.names && element.attributes.size == 0

    private fun isArrayValue(element: Element) =
        element.name == "array" && element.getAttributeValue(ATTRIBUTE_CLASS) != null && element.getAttributeValue("length") != null && hasExactAttributes(element, 2)

    // an attribute is allowed for the `id` in which case it is added to the map, but removed from the element after reference resolution
    private fun hasExactAttributes(element: Element, expectedCount: Int) = element.attributes.size == expectedCount + if (element.getAttributeValue(ATTRIBUTE_ID) != null) 1 else 0
}
