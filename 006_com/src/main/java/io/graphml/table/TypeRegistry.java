package io.graphml.table;

import app.io.graphml.output.ElementWriter;
import app.io.graphml.output.GraphMLWriteException;
import app.io.graphml.output.WriteHelper;
import app.io.graphml.output.XmlWriter;

import java.util.Collection;

/**
 * Manages the entries of registered values together with the writers for them.
 */
public interface TypeRegistry {
	
	/**
	 * Creates an entry in this TypeRegistry for the given object and a serializer for the entry.
	 * @param data the data which are registered
	 * @param s the ElementWriter to write the data to the document
	 * @return an entry representing data
	 */
	TypedValueInfo createEntry(Object data, ElementWriter s);
	
	/**
	 * Creates an entry in this TypeRegistry for the given object and a serializer for the entry.
	 * @param data the data which are registered
	 * @param s the ElementWriter to write the data to the document
	 * @param name the name of this entry
	 * @return an entry representing data
	 */
	TypedValueInfo createNamedEntry(Object data, ElementWriter s, String name);

	/**
	 * Checks whether the given object is supported.
	 * @param data the object which is checked
	 * @return true, if the given object is supported; false, otherwise
	 */
	boolean supports(Object data);

	/**
	 * Returns all objects which are managed by this TypeRegistry.
	 * @return all objects which are managed by this TypeRegistry
	 */
	Collection getSupportedTypes();

	/**
	 * Writes the information of this TypeRegistry to the XML document.
	 * @param ctx an initialized and configured WriteHelper
	 * @param out the writer for the GraphML output
	 */
	void writeTo(WriteHelper ctx, XmlWriter out) throws GraphMLWriteException;

}
