/*
 * Reads and writes the position and size of node boxes and the points of edge paths as attributes
 * of GraphML elements in the yworks namespace. Reading takes a DOM node and pushes the parsed
 * values into a box or a PathBuilder. Writing emits a Geometry element with x, y, width and
 * height, or a Path element with sx, sy, tx, ty and one Point child per bend. The readers consume
 * the same attribute names that the writers emit.
 */
package app.graphml.yfiles;

import c.e.b.d.GraphMLWriter;
import app.layout.PathBuilder;
import app.layout.by;
import c.geom.Dimension2;
import c.geom.Point2;
import c.graph.GraphObject;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GraphMLGeometry
{
  private GraphMLGeometry() {}

  /**
   * Each missing attribute keeps the box's current value. A non-numeric value makes
   * Double.parseDouble throw NumberFormatException before anything is applied, so the box stays
   * unchanged.
   */
  public static void readNodeGeometry(Node node, by nodeBox)
  {
    boolean flag = YGraphMLSupport.stopFlag;

    double xcoord = nodeBox.getX();
    double ycoord = nodeBox.getY();
    double xsize = nodeBox.getWidth();
    double ysize = nodeBox.getHeight();

    NamedNodeMap atts = node.getAttributes();
    Node x = atts.getNamedItem("x");
    if (x != null) {
      xcoord = Double.parseDouble(x.getNodeValue());
    }
    Node y = atts.getNamedItem("y");
    if (y != null) {
      ycoord = Double.parseDouble(y.getNodeValue());
    }
    Node width = atts.getNamedItem("width");
    if (width != null) {
      xsize = Double.parseDouble(width.getNodeValue());
    }
    Node height = atts.getNamedItem("height");
    if (height != null) {
      ysize = Double.parseDouble(height.getNodeValue());
    }

    // The size is set before the location, and each setter runs only when a value changed. For
    // example, a box at (10,20) whose element has only x="15" gets setLocation(15,20) and no
    // setSize call.
    if ((xsize != nodeBox.getWidth()) || (ysize != nodeBox.getHeight())) {
      nodeBox.setSize(xsize, ysize);
    }

    if ((xcoord != nodeBox.getX()) || (ycoord != nodeBox.getY())) {
      nodeBox.setLocation(xcoord, ycoord);
    }

    if (flag) GraphObject.guardCount += 1;
  }

  /**
   * Unlike node geometry, an absent sx, sy, tx or ty defaults to 0.0 rather than to a previous
   * value. Bends are appended in document order after the end points are set.
   */
  public static void readPath(Node node, PathBuilder pathBuilder) {
    boolean flag = YGraphMLSupport.stopFlag;
    double sx = 0.0D;
    double sy = 0.0D;
    double tx = 0.0D;
    double ty = 0.0D;

    NamedNodeMap atts = node.getAttributes();
    Node sxNode = atts.getNamedItem("sx");
    if (sxNode != null) {
      sx = Double.parseDouble(sxNode.getNodeValue());
    }
    Node syNode = atts.getNamedItem("sy");
    if (syNode != null) {
      sy = Double.parseDouble(syNode.getNodeValue());
    }
    Node txNode = atts.getNamedItem("tx");
    if (txNode != null) {
      tx = Double.parseDouble(txNode.getNodeValue());
    }
    Node tyNode = atts.getNamedItem("ty");
    if (tyNode != null) {
      ty = Double.parseDouble(tyNode.getNodeValue());
    }

    pathBuilder.setSourcePoint(new Point2(sx, sy));
    pathBuilder.setTargetPoint(new Point2(tx, ty));

    // each "Point" child element adds a bend to the path
    for (NodeList childNodes = node.getChildNodes(); childNodes != null; ) {
      for (int i = 0; i < childNodes.getLength(); i++) {
        Node child = childNodes.item(i);
        // Type 1 is the DOM ELEMENT_NODE constant, so text and comment children are skipped.
        // Matching on getLocalName ignores any namespace prefix.
        if ((child.getNodeType() == 1) && 
          ("Point".equals(child.getLocalName()))) {
          Point2 point2 = readPoint(child);
          pathBuilder.addPoint(point2.getX(), point2.getY());
        }

        if (flag) break;
      }
      break;
    }

    if (GraphObject.guardCount != 0)
    {
      YGraphMLSupport.stopFlag = (!flag);
    }
  }

  /**
   * A missing x or y reads as 0.0, so an empty Point element yields the origin.
   */
  static Point2 readPoint(Node node) {
    double x = 0.0D;
    double y = 0.0D;
    NamedNodeMap atts = node.getAttributes();
    Node ax = atts.getNamedItem("x");
    if (ax != null) {
      x = Double.parseDouble(ax.getNodeValue());
    }
    Node ay = atts.getNamedItem("y");
    if (ay != null) {
      y = Double.parseDouble(ay.getNodeValue());
    }
    return new Point2(x, y);
  }

  /**
   * The attributes must be written between startElement and endElement, so the order of these
   * calls matters.
   */
  public static void writeNodeGeometry(GraphMLWriter writer, by nodeBox) {
    writer.startElement("Geometry", "http://www.yworks.com/xml/graphml");
    writePointAttributes(new Point2(nodeBox.getX(), nodeBox.getY()), writer);
    writeSizeAttributes(new Dimension2(nodeBox.getWidth(), nodeBox.getHeight()), writer);
    writer.endElement();
  }

  public static void writePath(GraphMLWriter writer, PathBuilder pathBuilder) {
    boolean flag = YGraphMLSupport.stopFlag;
    // A null builder writes nothing at all, not even an empty Path element.
    if (pathBuilder == null) return;

    Point2 sourcePoint = pathBuilder.getSourcePoint();
    Point2 targetPoint = pathBuilder.getTargetPoint();

    writer.startElement("Path", "http://www.yworks.com/xml/graphml");

    writer.writeAttribute("sx", sourcePoint.getX());
    writer.writeAttribute("sy", sourcePoint.getY());
    writer.writeAttribute("tx", targetPoint.getX());
    writer.writeAttribute("ty", targetPoint.getY());

    // Null points are dropped by writeNamedPoint, so fewer Point children than pointCount() can be
    // written.
    for (int i = 0; i < pathBuilder.pointCount(); i++) {
      writeNamedPoint(writer, "Point", pathBuilder.getPoint(i));
      if (flag) return; if (flag) break; 
    }
    writer.endElement();
  }

  private static void writeNamedPoint(GraphMLWriter writer, String tag, Point2 point) {
    if (point == null) return;
    writer.startElement(tag, "http://www.yworks.com/xml/graphml");
    writePointAttributes(point, writer);
    writer.endElement();
  }

  private static void writePointAttributes(Point2 point, GraphMLWriter writer) {
    if (point != null) {
      writer.writeAttribute("x", point.getX());
      writer.writeAttribute("y", point.getY());
    }
  }

  /**
   * A null size writes no width or height attribute, leaving readNodeGeometry to keep the box's
   * current size on reading.
   */
  private static void writeSizeAttributes(Dimension2 size, GraphMLWriter writer) {
    if (size != null) {
      writer.writeAttribute("width", size.getWidth());
      writer.writeAttribute("height", size.getHeight());
    }
  }
}
