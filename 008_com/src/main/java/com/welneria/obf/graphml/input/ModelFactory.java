package com.welneria.obf.graphml.input;

import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.graph.io.graphml.DataType;

/**
 * Strategy the GraphML reader uses to turn parsed elements into graph nodes, edges and labels.
 * DefaultModelFactory is the plain implementation.
 */
public interface ModelFactory {

  /**
   * Returns the (graph) model node for the element described by the given
   * <code>ParseContext</code>.
   *
   * @param context the parse context
   * @return the model node
   */
  public Node2 getModel(ParseContext context);

  /**
   * Creates an edge for the parse context, using the given source and target
   * descriptions.
   *
   * @param context the parse context
   * @return the created edge
   */
  public Edge createEdge(ParseContext context,
                         Node2 src,
                         DataType srcType,
                         Node2 trg,
                         DataType trgType);

  /**
   * @param context the parse context
   * @param owner   the object which this label is attached to
   * @return the created label, may be null
   */
  public DataType createLabel(ParseContext context,
                              Node2 owner);

}
