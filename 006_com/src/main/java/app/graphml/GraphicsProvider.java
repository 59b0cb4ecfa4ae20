/*
 * Declares a getter and three setters for the GraphicsWriter delegates used for graphics, edge
 * graphics and labels.
 */
package app.graphml;

public interface GraphicsProvider {
  
  public GraphicsWriter getGraphics();
  
  public GraphicsWriter setEdgeGraphics(GraphicsWriter graphicsWriter);
  
  public GraphicsWriter setLabelGraphics(GraphicsWriter writer);
  
  public GraphicsWriter setGraphics(GraphicsWriter graphicsWriter);

}
