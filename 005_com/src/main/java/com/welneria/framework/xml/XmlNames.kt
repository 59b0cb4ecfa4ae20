/*
 * XML attribute names; TypedElementOutputProcessor reads name, id, type and elementType through
 * these constants.
 */
package com.welneria.framework.xml

object XmlNames {
    const val CLASS = "class"
    const val METHOD = "method"
    const val VALUE = "value"
    const val PROPERTY = "property"
    const val NAME = "name"
    const val TYPE = "type"
    const val ID = "id"
    const val IDREF = "idref"
    const val LENGTH = "length"
    const val INDEX = "index"
    const val ELEMENT_TYPE = "elementType"
}
