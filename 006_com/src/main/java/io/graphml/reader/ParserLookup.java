/*
 * Resolves GraphML ids against the owning parser's lookup maps, fetched through its static
 * accessors on every call, so results show whatever that parser has registered so far; findGraph
 * ignores the id and returns the helper's current graph.
 */
package io.graphml.reader;

import graphml.io.Port;

import app.linked.Edge;
import app.linked.Graph;
import app.linked.Node3;

import java.util.Map;

/**
 * A lookup object for this gml parser instance.
 */
class ParserLookup implements Feature {

  private final GraphMLParser parser;

  /**
   * Creates a lookup for the elements read by the given parser.
   */
  private ParserLookup(final GraphMLParser theParser) {
    this.parser = theParser;
  }

  public Node3 findNode(final ReadHelper theHelper, final String theId) {
    return (Node3) GraphMLParser.getNodesById(parser).get(theId);
  }

  public Graph findGraph(final ReadHelper theHelper, final String theId){
    return theHelper.getGraph();
  }

  public Port findPort(final ReadHelper theHelper, final String theNodeId, final String thePortId) {  
    // An unknown node id yields a null key, and parsePort never stores ports under null, so the
    // result is then null.
    Map map = (Map) GraphMLParser.getPortsByNode(parser).get(findNode(theHelper,theNodeId));
    return (map == null) ? null : (Port) map.get(thePortId);
  }

  public Edge findEdge(ReadHelper theHelper, final String theId) {
    return (Edge) GraphMLParser.getEdgesById(parser).get(theId);
  }

  /**
   * The marker argument is unused; it only gives the package a constructor to call, since the
   * single-argument one is private.
   */
  ParserLookup(final GraphMLParser theParser, final ConstructorMarker theMarker) {
    this(theParser);
  }
}
