package com.welneria.framework.listener;

/**
 * Chosen per thread through XmlSettings; toXmlString switches to EXPANDED for its duration.
 */
public enum XmlOutputMode {
    /**
     * Default mode: attributes are omitted when their value matches the default,
     * elements are omitted when empty. Produces minimal XML.
     */
    COMPACT,

    /**
     * All settings are written with explicit values regardless of defaults.
     */
    EXPANDED
}
