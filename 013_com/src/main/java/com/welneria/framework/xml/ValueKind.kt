package com.welneria.framework.xml

import org.jdom2.Element

/**
 * The kinds of value element that [java.beans.XMLEncoder] writes inside a `void` statement.
 *
 * [wrap] turns such a value into the compact form written by [ReferenceEncoder] in
 * [FULL][NormalizationMode.FULL] mode: an element named after the statement (`property`, `element`,
 * `add`) whose `type` attribute tells the kind (left out for array elements whose array declares an
 * `elementType`, and for objects, which keep their own element). [convert] turns the compact form
 * back into the encoder's value element for [BeanXmlOutputProcessor]; it does not change the
 * compact element, whose content it shares.
 */
sealed class ValueKind {
    abstract fun wrap(
        elementName: String,
        element: Element,
        declareType: Boolean,
        encoder: ReferenceEncoder,
        copyAttributes: (Element) -> Unit,
    ): Element

    abstract fun convert(element: Element): Element

    protected fun createWrapper(
        elementName: String,
        copyAttributes: (Element) -> Unit,
    ): Element = Element(elementName).also(copyAttributes)

    /** `<string>text</string>`: the text becomes the content of the compact element. */
    object StringValue : ValueKind() {
        override fun wrap(
            elementName: String,
            element: Element,
            declareType: Boolean,
            encoder: ReferenceEncoder,
            copyAttributes: (Element) -> Unit,
        ): Element =
            createWrapper(elementName, copyAttributes).apply {
                if (declareType) setAttribute(TYPE, STRING)
                addContent(element.removeContent())
            }

        override fun convert(element: Element): Element = ContentElement(STRING, element.content)
    }

    /** `<int>5</int>` and the other primitive elements: the type is the element's name. */
    object PrimitiveValue : ValueKind() {
        override fun wrap(
            elementName: String,
            element: Element,
            declareType: Boolean,
            encoder: ReferenceEncoder,
            copyAttributes: (Element) -> Unit,
        ): Element =
            createWrapper(elementName, copyAttributes).apply {
                if (declareType) setAttribute(TYPE, element.name)
                addContent(element.removeContent())
            }

        override fun convert(element: Element): Element =
            ContentElement(
                requireNotNull(element.getAttributeValue(TYPE) ?: element.parentElement?.getAttributeValue(ELEMENT_TYPE)),
                element.content,
            )
    }

    /** `<null/>`: always declares its type, since no array element type can stand for it. */
    object NullValue : ValueKind() {
        override fun wrap(
            elementName: String,
            element: Element,
            declareType: Boolean,
            encoder: ReferenceEncoder,
            copyAttributes: (Element) -> Unit,
        ): Element =
            createWrapper(elementName, copyAttributes).apply {
                setAttribute(TYPE, NULL)
            }

        override fun convert(element: Element): Element = Element(NULL)
    }

    /**
     * `<object class="java.lang.Enum" method="valueOf"><class>E</class><string>NAME</string></object>`:
     * the enum class goes into the `class` attribute, the constant's name into the text.
     */
    object Enum : ValueKind() {
        override fun wrap(
            elementName: String,
            element: Element,
            declareType: Boolean,
            encoder: ReferenceEncoder,
            copyAttributes: (Element) -> Unit,
        ): Element {
            encoder.registerId(element)
            return createWrapper(elementName, copyAttributes).apply {
                setAttribute(TYPE, ENUM)
                setAttribute(CLASS, requireNotNull(element.getChildText(CLASS)))
                text = requireNotNull(element.getChildText(STRING))
            }
        }

        override fun convert(element: Element): Element =
            Element(OBJECT).apply {
                setAttribute(CLASS, ENUM_CLASS)
                setAttribute(METHOD, VALUE_OF)
                addContent(Element(CLASS).setText(element.getAttributeValue(CLASS)))
                addContent(Element(STRING).setText(element.text))
            }
    }

    /**
     * `<array class="C" length="n">` with `void index` statements: class and length are kept as
     * attributes, and where the element class is one of [ArrayElementType] its `elementType` is
     * declared so the elements need no type of their own.
     */
    object Array : ValueKind() {
        override fun wrap(
            elementName: String,
            element: Element,
            declareType: Boolean,
            encoder: ReferenceEncoder,
            copyAttributes: (Element) -> Unit,
        ): Element {
            encoder.registerId(element)
            val arrayClass = requireNotNull(element.getAttributeValue(CLASS))
            return createWrapper(elementName, copyAttributes).apply {
                setAttribute(TYPE, ARRAY)
                setAttribute(CLASS, arrayClass)
                setAttribute(LENGTH, requireNotNull(element.getAttributeValue(LENGTH)))
                ArrayElementType.fromJavaTypeName(arrayClass)?.let {
                    setAttribute(ELEMENT_TYPE, it.elementTypeAttributeValue)
                }
                addContent(element.removeContent())
            }
        }

        override fun convert(element: Element): Element =
            ContentElement(ARRAY, element.content).apply {
                setAttribute(CLASS, element.getAttributeValue(CLASS))
                setAttribute(LENGTH, element.getAttributeValue(LENGTH))
            }
    }

    /** Any other value keeps its own element, which becomes the only child of the compact element. */
    object Object : ValueKind() {
        override fun wrap(
            elementName: String,
            element: Element,
            declareType: Boolean,
            encoder: ReferenceEncoder,
            copyAttributes: (Element) -> Unit,
        ): Element {
            encoder.registerId(element)
            return createWrapper(elementName, copyAttributes).apply {
                addContent(element.detach())
            }
        }

        override fun convert(element: Element): Element = requireNotNull(element.children.first())
    }

    companion object {
        private const val TYPE = "type"
        private const val ELEMENT_TYPE = "elementType"
        private const val CLASS = "class"
        private const val LENGTH = "length"
        private const val METHOD = "method"
        private const val STRING = "string"
        private const val NULL = "null"
        private const val ENUM = "enum"
        private const val ARRAY = "array"
        private const val OBJECT = "object"
        private const val ENUM_CLASS = "java.lang.Enum"
        private const val VALUE_OF = "valueOf"

        /** The kind named by a `type` attribute; no type, or an unknown one, is an object. */
        fun resolve(type: String): ValueKind =
            when (type) {
                STRING -> StringValue
                NULL -> NullValue
                ENUM -> Enum
                ARRAY -> Array
                in PrimitiveTypeRegistry.all() -> PrimitiveValue
                else -> Object
            }
    }
}
