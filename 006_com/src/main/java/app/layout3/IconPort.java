/*
 * An edge end handle that draws an icon at the edge's center point: the active center when this
 * handle is the edge's active realizer, the plain center otherwise, shifted by an offset worked
 * out when the endpoint is adjusted. adjustEndpoint pushes the endpoint out along the edge by the
 * icon's larger side and keeps half that push as the offset, which paint and containsPoint then
 * subtract. Width and height come from the icon, or are 1 without one. State is written with a
 * leading format byte 0 and a flag that tells whether an icon object follows.
 */
package app.layout3;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.Icon;

import app.export.InvalidFormatException;

public class IconPort extends EdgeHandle {
  /* Icon to paint at this connection point */
  Icon icon = null;

  /* Offset of the icon from the end point */
  float offsetX, offsetY;

  public IconPort () {
  }

  public IconPort (Icon icon) {
    this.icon = icon;
  }
  
  public IconPort (EdgeHandle copyHandle) {
    super(copyHandle);
    
    // Copy icon
    if (copyHandle instanceof IconPort) {
      // Only the icon reference is taken over; the offsets start at zero and are set again by the
      // next adjustEndpoint.
      icon = ((IconPort)copyHandle).icon;
    } 
  }
  
  public EdgeHandle copy () {
    return new IconPort(this);
  }

  public void setIcon (Icon icon) {
    this.icon = icon;
    // Width and height are read from the icon, so replacing it changes this handle's extent.
    invalidate();
  }

  public Icon getIcon () {
    return icon;
  }

  /**
   * Adds the area covered by the icon to the given bounding box.
   *
   * @param bounds bounding box to be updated
   */

  public void addBounds (Rectangle2D bounds, DiagramNode endNode) {
    double myWidth = getWidth();
    double myHeight = getHeight();
    // The box is centered on the anchor, e.g. a 16x10 icon at anchor (100,50) spans x 92..108 and
    // y 45..55.
    double myX = anchorX(endNode) - myWidth/2.0;
    double myY = anchorY(endNode) - myHeight/2.0;

    // Rectangle2D.add grows the rectangle to cover each corner point in turn.
    bounds.add(myX, myY);
    bounds.add(myX + myWidth, myY + myHeight);
    bounds.add(myX, myY + myHeight);
    bounds.add(myX + myWidth, myY);
  }

  public boolean adjustEndpoint (DiagramNode endNode,
    double sourceX, double sourceY, double targetX, double targetY,
    Point2D endpt) {
    
    // With no border intersection the endpoint and the stored offsets stay as they were and false
    // is returned.
    if (endNode.findEdgeIntersection(sourceX, sourceY, targetX, targetY, 
      endpt)) {
      double maximumSize = Math.max(getWidth(), getHeight());   
      double straightLength, stretchX, stretchY;
      // Example: endpoint (0,0), target (30,40), 16x10 icon: length 50, stretch (9.6,12.8),
      // endpoint moves to (9.6,12.8), offset becomes (4.8,6.4).
      double relX = targetX - endpt.getX();
      double relY = targetY - endpt.getY();
      double relLenS = relX * relX + relY * relY;

      // A zero-length direction would divide by zero, so the endpoint and offsets are then left as
      // found.
      if (relLenS > 0) { 
        straightLength = Math.sqrt(relLenS);
        stretchX = relX * maximumSize / straightLength;
        stretchY = relY * maximumSize / straightLength;
        endpt.setLocation(endpt.getX() + stretchX, endpt.getY() + stretchY);
        offsetX = (float)(stretchX/2.0);
        offsetY = (float)(stretchY/2.0);
      }

      return true;
    } else {
      return false;
    }
  }

  /**
   * Paints the icon at the end point.
   * @param g1 drawing context
   */

  public void paint (Graphics2D g1, DiagramNode endNode) {
    boolean debug = DiagramNode.debugFlag;
    if (icon != null) {
      Point2D xy;
    
      if (edge.getActiveRealizer() == this) {
        xy = edge.getActiveCenter();
        if (debug) xy = edge.getCenter();
      } else {
        xy = edge.getCenter();
      }

      // Paint icon
      icon.paintIcon(null, g1, 
        (int)(xy.getX() - getWidth()/2.0 - offsetX),
        (int)(xy.getY() - getHeight()/2.0 - offsetY));

      // If we're not showing focus, we're done
      if (!edge.isFocused()) {
        return;
      }

      // Let base class paint the focus
      super.paint(g1, endNode);
      if (!debug) {
        return;
      }
    }

    // No icon: the base class paints the end point
    super.paint(g1, endNode);
  }
 
  /**
   * The fallback of 1 keeps the hit box and bounds from collapsing to nothing when no icon is set.
   */
  double getWidth() {
    return icon != null ? (double)icon.getIconWidth() : 1.0;
  }

  double getHeight() {
    return icon != null ? (double)icon.getIconHeight() : 1.0;
  }

  public boolean containsPoint (double queryX, double queryY) {
    Point2D xy;
    boolean debug = DiagramNode.debugFlag;

    // First check icon            
    if (edge.getActiveRealizer() == this) {
      xy = edge.getActiveCenter();
      if (debug) xy = edge.getCenter();
    } else {
      xy = edge.getCenter();
    }

    // The hit box uses the same offset-shifted center that paint draws the icon around.
    double centerX = xy.getX() - offsetX;
    double centerY = xy.getY() - offsetY;

    if ((centerX - getWidth()/2.0 <= queryX) && 
      (centerX + getWidth()/2.0 >= queryX) && 
      (centerY - getHeight()/2.0 <= queryY) && 
      (centerY + getHeight()/2.0 >= queryY)) {
      return true;
    }
    
    // If focused, check whether the query point is within the anchor area
    // too
    if (edge.isFocused()) {
      DiagramNode endNode;
      
      if (edge.getActiveRealizer() == this) {
        endNode = edge.getSourceNode();
        if (debug) endNode = edge.getTargetNode();
      } else {
        endNode = edge.getTargetNode();
      }
    
      centerX = anchorX(endNode);
      centerY = anchorY(endNode);
      
      return ((centerX - getWidth()/2.0 <= queryX) && 
        (centerX + getWidth()/2.0 >= queryX) && 
        (centerY - getHeight()/2.0 <= queryY) && 
        (centerY + getHeight()/2.0 >= queryY));
    }
    
    return false;
  }

  public void writeState (ObjectOutputStream s1) throws IOException {
    boolean debug = DiagramNode.debugFlag;
    // Format byte that readState checks before reading anything else.
    s1.writeByte(0);
    super.writeState(s1);

    // Write icon if one exists
    if ((icon != null) && (icon instanceof Serializable)) {
      s1.writeBoolean(true);
      s1.writeObject(icon);
      if (!debug) {
        return;
      }
    }
    s1.writeBoolean(false);
  }

  public void readState (ObjectInputStream s) throws IOException,
    ClassNotFoundException {
    boolean debug = DiagramNode.debugFlag;
    // Any format byte other than 0 ends in InvalidFormatException.
    switch (s.readByte()) {
      case 0: {
        super.readState(s);

        if (s.readBoolean()) {
          icon = (Icon)s.readObject();
          if (debug) {
            break;
          }
        }
        return;
      }
      default:
        break;
    }
    throw new InvalidFormatException();
  }

  public String toString() {
    return "InterfacePort: (" + getX() + "," + getY() + ")";
  }
}
