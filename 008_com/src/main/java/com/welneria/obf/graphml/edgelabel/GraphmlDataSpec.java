/*
 * Exposes the name, type, value writer and default value that together define one GraphML data
 * key.
 */
package com.welneria.obf.graphml.edgelabel;

import com.welneria.obf.graphlib.io.graphml.output.ElementWriter;

/**
 * Describes a graphml data key.
 */
public interface GraphmlDataSpec {

    String getKeyName();

    String getKeyType();

    ElementWriter getDataType();

    Object getDefaultValue();
}
