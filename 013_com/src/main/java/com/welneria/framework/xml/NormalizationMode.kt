/*
 * Chooses how encoder output is rewritten, from not at all to fully.
 */
package com.welneria.framework.xml

enum class NormalizationMode {
    NONE,
    FULL,
    NORMALIZE,
}
