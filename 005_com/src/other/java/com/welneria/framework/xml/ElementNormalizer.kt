package com.welneria.framework.xml

import org.jdom2.Document
import org.jdom2.Element

/** Rewrites the nested elements of a java.beans XML document in place according to [mode]. */
open class ElementNormalizer(
    private val mode: NormalizeMode
) {

    /**
     * Holds copies of registered elements keyed by their 'id', so later 'idref' elements can be
     * replaced with them.
     */
    protected val elementsById = mutableMapOf<String, Element>()

    /**
     * Stores a copy, not e itself, so later rewriting of e does not change what idrefs resolve to.
     * Returns false and stores nothing when e has no 'id'.
     */
    fun registerId(e: Element): Boolean {
        val id = e.getAttributeValue("id")
        return if (id != null) {
            elementsById[id] = e.clone()
            true
        } else {
            false
        }
    }

    /**
     * Pre-order walk, so an id is registered before any idref that follows it in document order.
     * Recursion continues into the replacement element, so moved or copied children are visited
     * too.
     */
    open fun normalizeChildren(e: Element) {
        normalizeElement(e).children.forEach(::normalizeChildren)
    }

    protected open fun normalizeElement(e: Element): Element {
        var newE: Element?
        val parent = e.parent

        // The root element is never replaced; only its version attribute is dropped.
        if (parent is Document || parent == null) {
            // Remove the version attribute from the root element
            e.removeAttribute("version")
        } else if (parent is Element) {
            newE =
                when (mode) {
                    NormalizeMode.NORMALIZE -> toNormalForm(e)
                    NormalizeMode.FULL -> expandFull(e)
                    else -> throw IllegalStateException(mode.name)
                }

            newE?.let {
                // Puts the new element at e's position so sibling order is kept; returning it lets
                // the walk descend into it.
                parent.setContent(parent.indexOf(e), it)
                return it
            }
        }
        return e
    }

    /** Registers enum elements by id and replaces idref references with a copy of the referenced element. */
    private fun toNormalForm(e: Element): Element? =
        if (isEnumElement(e) && registerId(e)) {
            // The first enum with an id is kept in place as a copy without its id; the registered
            // copy still carries it.
            cloneWithoutId(e)
        } else {
            val resolved = resolveIdref(e)
            // An unknown idref resolves to e itself, so the element is left unchanged (null).
            if (resolved != e) {
                // Replace the reference with a copy of the referenced element, without its id
                cloneWithoutId(resolved)
            } else {
                null
            }
        }

    private fun cloneWithoutId(e: Element): Element =
        e.clone().also { clone -> clone.removeAttribute("id") }

    /** Converts 'void' statements to compact 'property', 'element', 'add' and 'entry' elements. */
    private fun expandFull(e: Element): Element? =
        if (isMultiChildProperty(e)) {
            Element("property").also { newE ->
                copyPropertyAttributes(newE, e)
                // Moves, not copies, the children of e into the new element.
                newE.addContent(e.removeContent())
            }
        } else if (isSingleChildProperty(e)) {
            createEncodedElement(e, "property") { newE -> copyPropertyAttributes(newE, e) }
        } else if (isIndexed(e)) {
            // The id is only required when the parent declares no "elementType"
            val setElement = e.parentElement?.getAttribute("elementType") == null
            createEncodedElement(e, "element", setElement) { newE ->
                val indexValue = requireNotNull(e.getAttributeValue("index"))
                newE.setAttribute("index", indexValue)
            }
        } else if (isAddCall(e)) {
            createEncodedElement(e, "add")
        } else if (isPutCall(e)) {
            // The key and value children move into 'entry' in their original order.
            Element("entry").also { newE -> newE.addContent(e.removeContent()) }
        } else {
            null // Not a special case, do nothing
        }

    /**
     * Copies the 'property' attribute of [e] as 'name' to [newE], together with the id, if any.
     */
    private fun copyPropertyAttributes(newE: Element, e: Element) {
        val property = requireNotNull(e.getAttributeValue("property"))
        newE.setAttribute("name", property)
        e.getAttributeValue("id")?.let { newE.setAttribute("id", it) }
    }

    /**
     * Creates an element named [tag] from the first child of [e], after resolving an idref on that
     * child. The value kind of the child decides how the element is built.
     *
     * @param e the element whose first child is encoded
     * @param tag the name of the created element
     * @param idRequired passed on to the value kind's encoding
     * @param newEProcessor applied to the created element
     * @return an element to use instead of the source
     */
    private fun createEncodedElement(
        e: Element,
        tag: String,
        idRequired: Boolean = true,
        newEProcessor: (Element) -> Unit = {}
    ): Element {
        // Only the first child is encoded; the single-child checks above guarantee there is
        // exactly one.
        val child = requireNotNull(e.children.first())
        val resolvedChild = resolveIdref(child)
        val kind = getValueKind(resolvedChild)
        return kind.encode(tag, resolvedChild, idRequired, this, newEProcessor)
    }

    /** Returns the registered element that the 'idref' attribute points to, or the element itself. */
    private fun resolveIdref(e: Element): Element {
        val idref = e.getAttributeValue("idref")
        // A missing or unregistered idref yields e itself, which callers detect by reference
        // comparison.
        return if (idref != null) elementsById[idref] ?: e else e
    }

    // Is this a 'void' element with a 'property' attribute, no other attribute besides an id, and
    // more than one child?
    private fun isMultiChildProperty(e: Element): Boolean =
        e.name == "void" &&
            e.hasAttributeCount(1) &&
            e.getAttribute("property") != null &&
            e.children.size > 1

    // Is this a 'void' element with a 'property' attribute, no other attribute besides an id, and
    // a single child?
    private fun isSingleChildProperty(e: Element): Boolean =
        e.name == "void" &&
            e.hasAttributeCount(1) &&
            e.getAttribute("property") != null &&
            e.children.size == 1

    // Does this 'void' element have a single attribute, 'index', and a single child?
    private fun isIndexed(e: Element): Boolean =
        e.name == "void" &&
            e.attributes.size == 1 &&
            e.getAttribute("index") != null &&
            e.children.size == 1

    // Does this 'void' element have a single attribute, 'method', with a value of "add", and a
    // single child?
    private fun isAddCall(e: Element): Boolean =
        e.name == "void" &&
            e.attributes.size == 1 &&
            e.getAttributeValue("method") == "add" &&
            e.children.size == 1

    // Does this 'void' element have a single attribute, 'method', with a value of "put", and 2
    // children?
    private fun isPutCall(e: Element): Boolean =
        e.name == "void" &&
            e.attributes.size == 1 &&
            e.getAttributeValue("method") == "put" &&
            e.children.size == 2

    /**
     * Checked in order and the first match wins; anything unmatched is encoded as Object.
     */
    private fun getValueKind(e: Element): ElementTypeRegistry =
        when {
            isStringElement(e) -> ElementTypeRegistry.StringValue
            isEnumElement(e) -> ElementTypeRegistry.Enum
            isNullElement(e) -> ElementTypeRegistry.NullValue
            isPrimitiveElement(e) -> ElementTypeRegistry.PrimitiveValue
            isArrayElement(e) -> ElementTypeRegistry.Array
            else -> ElementTypeRegistry.Object
        }

    // Does this element contain 0 attributes and the name "string"
    private fun isStringElement(e: Element): Boolean =
        e.name == "string" && e.attributes.size == 0

    // Is this an 'object' element with 'class' set to 'java.lang.Enum', 'method' set to 'valueOf'
    // and no other attribute besides an id?
    private fun isEnumElement(e: Element): Boolean =
        e.name == "object" &&
            e.getAttributeValue("class") == "java.lang.Enum" &&
            e.getAttributeValue("method") == "valueOf" &&
            e.hasAttributeCount(2)

    // Does this element have 0 attributes and the name "null"?
    private fun isNullElement(e: Element): Boolean =
        e.name == "null" && e.attributes.size == 0

    // Does this element have 0 attributes and a name from the set of primitive type names?
    private fun isPrimitiveElement(e: Element): Boolean =
        JavaTypeNames.primitiveTypeNames.contains(e.name) && e.attributes.size == 0

    // Is this an 'array' element with 'class' and 'length' attributes and no other attribute
    // besides an id?
    private fun isArrayElement(e: Element): Boolean =
        e.name == "array" &&
            e.getAttributeValue("class") != null &&
            e.getAttributeValue("length") != null &&
            e.hasAttributeCount(2)

    /** Does the element have exactly n attributes, not counting an id? */
    private fun Element.hasAttributeCount(n: Int): Boolean =
        attributes.size == n + if (getAttributeValue("id") != null) 1 else 0
}
