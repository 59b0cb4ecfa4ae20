package io.graphml.table;

import app.layout3.EdgeRealizer;
import io.graphml.input.ReadException;
import io.graphml.input.ReadHelper;
import io.graphml.input.UnknownTypeException;
import io.graphml.output.WriteException;
import io.graphml.output.WriteHelper;
import io.graphml.output.XmlWriter;

import org.w3c.dom.Node;

/**
 * Interface of a serializer class that handles the persistence of an {@link EdgeRealizer} instance.
 */
public interface RealizerSerializer {
  /**
   * The unique key for this realizer serializer.
   */
  String getName();

  /**
   * Returns the XML namespace of the element that represents serialized instances.
   */
  String getNamespace();

  /**
   * Returns the XML name for the element that represents instances of this realizer serializer.
   */
  String getElementName();

  /**
   * The {@link EdgeRealizer}
   *  class supported by this serializer, or null.
   */
  Class getRealizerClass();

  /**
   * Tests whether the given element is a serialization of an instance of this realizer class.
   */
  boolean canRead(Node element, ReadHelper helper);

  /**
   * Reads and returns an {@link EdgeRealizer}
   * instance from the XML DOM.
   */
  EdgeRealizer readRealizer(Node element, ReadHelper helper) throws UnknownTypeException, ReadException;

  /**
   * Reads the data stored in the specified element into the given realizer.
   */
  void read(EdgeRealizer target, Node element, ReadHelper helper) throws ReadException;

  /**
   * Writes the specified realizer into the XML DOM.
   */
  void write(EdgeRealizer realizer, XmlWriter writer, WriteHelper helper) throws WriteException;

  /**
   * Writes the representative element for the given realizer.
   */
  void writeElement(EdgeRealizer target, XmlWriter writer, WriteHelper helper);

  /**
   * Test whether the given argument should be serialized.
   */
  boolean shouldSerialize(EdgeRealizer target, WriteHelper helper);
}
