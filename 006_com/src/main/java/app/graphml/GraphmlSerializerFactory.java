package app.graphml;

/**
 * Utility class to simplify GraphML serialization of graph items.
 * @see GraphicsWriter
 */
public class GraphmlSerializerFactory implements GraphicsProvider {

  public GraphicsWriter setGraphics( GraphicsWriter ign ) {
    EdgeRealizerWriter errw = new EdgeRealizerWriter();
    NodeLabelWriter nlw = new NodeLabelWriter();
    GraphicsWriter sb = new EdgeWriter2( errw, nlw );
    return sb;
  }

  public GraphicsWriter getGraphics() {
    DocumentSerializer bts = new DocumentSerializer();
    bts.setGraphics( setEdgeGraphics( bts ) );
    return bts;
  }

  /**
   * Creates a GraphSerializer and installs its graphics and label writers.
   * @param n not used.
   * @return the new GraphSerializer.
   */
  public GraphicsWriter setEdgeGraphics( GraphicsWriter n ) {
    GraphSerializer gw = new GraphSerializer();
    GraphicsWriter nlw = setLabelGraphics( gw );
    gw.setGraphics( setGraphics( gw ) );
    gw.setLabelGraphics( nlw );
    return gw;
  }

  /**
   * Creates the GraphicsWriter used for labels.
   * @param n not used.
   * @return a new GraphicsWriter for labels.
   */
  public GraphicsWriter setLabelGraphics( GraphicsWriter n ) {
    return new PairSerializer( new PortWriter(), new AutoSizePolicy() );
  }

}
