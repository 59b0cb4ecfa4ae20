package app.graphml;

import app.layout3.Graph;
import app.linked.Edge;
import app.linked.Node3;
import app.tree.GraphEditorHelper;
import graph.transform.Console2;

import java.util.Map;

/**
 * ElementParser that parses edge elements and attaches them to
 * nodes in a graph.
 */
public class EdgeParser extends ElementParser {

  private Graph graph;
  private Map nodesById;
  private app.linked.Edge edge;
  private GraphContext context;

  /**
   * Constructs an EdgeParser for the given Graph.
   * @param graph the current graph.
   * @param nodesById a Map keyed by node id.
   * @param context the context used to resolve node paths and edges.
   */
  public EdgeParser( Graph graph, Map nodesById, GraphContext context ) {
    this.graph = graph;
    this.nodesById = nodesById;
    this.context = context;
  }


  /**
   * Connects the representative edge to the source and target nodes
   * given by the parsed paths.
   */
  public void finish() {
    try {
      String sourcePath = (String) attributes.get( "sourcePath" );
      String targetPath = (String) attributes.get( "targetPath" );
      int rep = getIntOrDefault( "representative", -1 ); // i.e. no representative
      if ( ( sourcePath != null ) && ( targetPath != null ) ) {
        GraphEditorHelper ander = GraphEditorHelper.forGraph( graph );
        if ( ander == null ) {
          return;
        }
        Node3 sourceNode = resolveNode( sourcePath, context );
        Node3 targetNode = resolveNode( targetPath, context );
        Edge rep_edge = (Edge) context.edgesById.get( new Integer( rep ) );
        if ( rep_edge == null ) {
          Console2.log( this, 2,
                       "Did not find representative edge " + rep );
          System.out.println( "Did not find representative edge " + rep );
          if ( ElementParser.skipFlag == 0 ) {
            return;
          }
        }
        ander.connectEdge( rep_edge, sourceNode, targetNode );
        edge = rep_edge;
        if ( ElementParser.skipFlag == 0 ) {
          return;
        }
      }
      System.out.println( "Could not find source or target for "
                          + sourcePath + " and " + targetPath );
    } catch ( NumberFormatException nfe ) {
      Console2.logError( nfe );
    }
  }

  /**
   * Resolves a node path of the form "id" or "id:path", where the id
   * before the colon selects the context of a nested node.
   */
  protected Node3 resolveNode( String path, GraphContext ctx ) {
    int pos = path.indexOf( ':' );
    if ( pos < 0 ) {
      Integer key = new Integer( path );
      Node3 node = (Node3) ctx.nodesById.get( key );
      return node;
    }
    String head = path.substring( 0, pos );
    String tail = path.substring( pos + 1 );
    Integer key = new Integer( head );
    GraphContext childContext = (GraphContext) ctx.nodeContexts.get( key );
    if ( childContext == null ) {
      Console2.log( this, 2,
                    "Did not find parser for node " + key
                    + " in " + ctx );
      return null;
    }
    return resolveNode( tail, childContext );
  }

  /**
   * Returns the last connected edge.
   * @return a Edge instance or null.
   */
  public Object getResult() {
    return edge;
  }

}
