/*
 * Names the modes, where NONE skips normalization and FULL and NORMALIZE pick a rewrite, plus the
 * attribute names that ElementNormalizer reads.
 */
package com.welneria.framework.beanxml

enum class EncodingType { NONE, FULL, NORMALIZE }

internal const val ATTRIBUTE_CLASS = "class"
internal const val ATTRIBUTE_ELEMENT_TYPE = "elementType"
internal const val ATTRIBUTE_ID = "id"
internal const val ATTRIBUTE_IDREF = "idref"
internal const val ATTRIBUTE_INDEX = "index"
internal const val ATTRIBUTE_METHOD = "method"
internal const val ATTRIBUTE_NAME = "name"
internal const val ATTRIBUTE_PROPERTY = "property"
