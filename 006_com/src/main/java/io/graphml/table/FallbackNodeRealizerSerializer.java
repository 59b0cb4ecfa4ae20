/*
 * Handles node realizers that have no dedicated serializer, through one shared instance. read and
 * write delegate to NodeRealizerSerializer and log through Console2. write also appends an XML
 * comment naming the realizer's runtime class. shouldSerialize depends on a serialization property
 * checked through the helper. readRealizer takes its realizer from the graph's node factory when
 * the graph is a layout3 Graph.
 */
package io.graphml.table;

import app.graph.BaseGraph;
import app.layout3.NodeRealizer;
import graph.transform.Console2;
import io.graphml.input.ReadException;
import io.graphml.input.ReadHelper;
import io.graphml.output.WriteException;
import io.graphml.output.WriteHelper;
import io.graphml.output.XmlWriter;

import org.w3c.dom.Node;

/**
 * Fallback serializer for node realizers that have no dedicated serializer.
 */
public final class FallbackNodeRealizerSerializer extends NodeRealizerSerializer {
  /**
   * Created eagerly; the private constructor leaves getInstance as the only access path.
   */
  private static final FallbackNodeRealizerSerializer INSTANCE = new FallbackNodeRealizerSerializer();

  /**
   * no public constructor.
   */
  private FallbackNodeRealizerSerializer() { }

  public static FallbackNodeRealizerSerializer getInstance() {
    return INSTANCE;
  }


  public String getName() {
    return "FallbackNodeRealizer";
  }

  public String getNamespace() {
    return "http://www.yworks.com/xml/graphml";
  }

  public Class getRealizerClass() {
    // Null, because the serializer covers no single realizer class.
    return null;
  }

  public void read(NodeRealizer realizer, Node element, ReadHelper helper) throws ReadException {
    Console2.log("Using FallbackNodeRealizerSerializer for unknown element " + element.getNamespaceURI() + ":" + element.getLocalName());
    super.read(realizer, element, helper);
  }

  public void write(NodeRealizer realizer, XmlWriter writer, WriteHelper helper) throws WriteException {
    // The XML comment follows the superclass output rather than preceding it.
    super.write(realizer, writer, helper);
    writer.writeComment("FallbackNodeRealizerSerializer for unknown NodeRealizer "+realizer.getClass());
    Console2.log("Using FallbackNodeRealizerSerializer for unknown NodeRealizer "+realizer.getClass());
  }

  public boolean shouldSerialize(NodeRealizer target, WriteHelper helper) {
    // The answer comes from the helper's property lookup alone; the target realizer is not
    // consulted.
    return SerializationUtils.isEnabled(helper, "y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS");
  }

  // Uses the graph's default realizer when the graph provides one.
  public NodeRealizer readRealizer(Node element, ReadHelper helper) throws ReadException {
    BaseGraph graph = helper.getGraph();
    // For a layout3 Graph, the node factory supplies the realizer and the element is not read
    // here.
    if( graph instanceof app.layout3.Graph ) {
      // get the realizer offered by the factory.
      return ((app.layout3.Graph)graph).getNodeFactory().createNodeRealizer();
    } else {
      // Other graph types defer to the superclass with the element.
      return super.readRealizer(element,helper);
    }
  }
}
