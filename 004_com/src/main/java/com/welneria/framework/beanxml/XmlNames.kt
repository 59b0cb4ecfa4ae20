package com.welneria.framework.beanxml

/**
 * Contains constant tag and attribute names for the bean serialized XML file format.
 */
object XmlNames {
    /**
     * These values appear in stored files, so changing one breaks reading existing XML.
     */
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
