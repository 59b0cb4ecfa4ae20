package com.welneria.obf.graphml.edgelabel;

import com.welneria.obf.graphlib.io.graphml.output.ElementWriter;
import com.welneria.obf.graphlib.io.graphml.output.WriteContext;
import com.welneria.obf.graphlib.io.graphml.output.WriteException;
import com.welneria.obf.graphlib.io.graphml.output.XmlWriter;

import java.util.Collection;

/**
 * Factory interface for objects that assist the serialization of graphs and nodes in a graphml
 * document.
 */
public interface GraphElementFactory {

  /**
   * @return the <code>Collection</code> of java types for which an instance of 
   * a {@link GraphmlDataSpec} can be returned.
   */
  Collection getSupportedTypes();

  /**
   * Should create an object instance for the given graph or node.
   * @param object the graph or node instance for which an instance shall be created when
   * writing a graphml document
   * @param elementWriter the parent elementWriter for the element that should be created.
   * @return the created instance
   */
  GraphmlDataSpec createNode(Object object, ElementWriter elementWriter);

  /**
   * Should create an object instance.
   * @param object the graph or node instance for which an instance shall be created when
   * writing a graphml document
   * @param elementWriter the parent elementWriter for the element that should be created.
   * @param elementName the element name used to store the element
   * @return the node instance
   */
  GraphmlDataSpec createNamedNode(Object object, ElementWriter elementWriter, String elementName);

  /**
   * Determines whether this factory instance handles the given object.
   */
  boolean isNode(Object object);

  /**
   * Writes output for the given write context.
   * @param writeContext the current write context
   * @param xw the target xml writer.
   */
  void writeElement(WriteContext writeContext, XmlWriter xw) throws WriteException;
  
}
