package io.graphml.table;

import app.io.graphml.output.ElementWriter;

/**
 * Describes a registered value: its name, its namespace, the writer for its element and the value itself.
 */
public interface TypedValueInfo {
	
	/**
	 * Name under which the value is registered.
	 */
	String getName();
	
	String getNamespace();

	/**
	 * @return the ElementWriter that writes the represented value
	 */
	ElementWriter getValueSerializer();

	Object getValue();

}
