// Stand-in for the NanoXML-Lite XMLElement that the agent bundles under its own package: built on the served
// NanoXML-Lite (be.cyberelf.nanoxml:lite:2.2.3), with the two-argument getBooleanAttribute the agent's callers use.
package com.zendeno.agent.triggers.nanoxml;

import java.util.Hashtable;

public class XMLElement extends nanoxml.XMLElement {
    private final Hashtable entities;
    private final boolean skipLeadingWhitespace;
    private final boolean ignoreCase;

    public XMLElement() {
        this(new Hashtable(), false, true);
    }

    public XMLElement(Hashtable entities, boolean skipLeadingWhitespace, boolean ignoreCase) {
        super(entities, skipLeadingWhitespace, true, ignoreCase);
        this.entities = entities;
        this.skipLeadingWhitespace = skipLeadingWhitespace;
        this.ignoreCase = ignoreCase;
    }

    /**
     * Children made while parsing are of this class too, so callers may cast them to it.
     */
    protected nanoxml.XMLElement createAnotherElement() {
        return new XMLElement(entities, skipLeadingWhitespace, ignoreCase);
    }

    /**
     * Reads an attribute written as "true" or "false"; a missing attribute gives the default.
     */
    public boolean getBooleanAttribute(String name, boolean defaultValue) {
        return getBooleanAttribute(name, "true", "false", defaultValue);
    }
}
