package com.welneria.framework.xml

/** Selects how [ElementNormalizer] rewrites nested elements. */
enum class NormalizeMode {
    /**
     * Only NORMALIZE and FULL are accepted below the root element; NONE makes normalizeElement
     * throw there.
     */
    NONE,
    FULL,
    NORMALIZE
}
