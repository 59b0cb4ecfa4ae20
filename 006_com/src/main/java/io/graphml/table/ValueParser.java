/*
 * Pairs parsing a typed value through an ElementReader and read context with writing, under the
 * same type name, to a DOM node.
 */
package io.graphml.table;

import app.io.graphml.input.ElementReader;
import app.io.graphml.input.GraphMLParseException;
import app.io.graphml.input.ReadHelper;

import org.w3c.dom.Node;

public interface ValueParser {
	public Object parseValue(String typeName, ElementReader er, Class parent, ReadHelper ctx)
	throws GraphMLParseException;
	public void writeValue(String typeName, Node element);
}
