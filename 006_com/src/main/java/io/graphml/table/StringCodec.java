/*
 * Converts strings to and from XML-escaped form through XmlEscaping's escape and unescape, and
 * neither the write helper nor the read helper affects the result.
 */
package io.graphml.table;

import app.export.XmlEscaping;
import b.e.b.input.ReadHelper;
import b.e.b.output.WriteHelper;

/**
 * XML compatible string codec
 * @see b.e.b.ValueCodec
 */
class StringCodec implements b.e.b.ValueCodec {
    
    StringCodec() {
        super();
    }

    /*
     * (non-Javadoc)
     * 
     * @see b.e.b.ValueCodec#encode(java.lang.String,
     *      b.e.b.output.WriteHelper)
     */
    public String encode(String rawValue, WriteHelper writeHelper) {
        // The codec has no fields, so a single instance can serve every encode and decode call.
        return XmlEscaping.escape(rawValue);
    }

    /*
     * (non-Javadoc)
     * 
     * @see b.e.b.ValueCodec#decode(java.lang.String,
     *      b.e.b.input.ReadHelper)
     */
    public String decode(String encodedValue, ReadHelper readHelper) {
        return XmlEscaping.unescape(encodedValue);
    }
}
