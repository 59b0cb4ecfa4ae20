/*
 * Port that draws an optional icon at its owner edge's end and widens the port's bounds and hit
 * area by the icon size. intersects moves the clip point outward and caches half of that shift in
 * offsetX/offsetY, which draw and contains later subtract. The icon position therefore depends on
 * the last intersects call. A missing icon counts as 1×1. writeData and readData store a format
 * byte, the port data, and the icon when it is Serializable.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.graph.io.CorruptDataException;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.Icon;

public class InterfacePort
  extends Port
{
  /**
   * Null means nothing is painted, and size queries fall back to 1.
   */
  Icon icon = null;
  // Cached drawing adjustment.
  float offsetX, offsetY;

  public InterfacePort()
  {
    super();
  }

  public InterfacePort( Icon icon)
  {
    super();
    this.icon = icon;
  }

  /**
   * The icon reference is copied only from another InterfacePort; the cached offsets start at 0
   * until intersects runs.
   */
  public InterfacePort( Port port )
  {
    super( port );
    if ( port instanceof InterfacePort )
    {
      InterfacePort iport = (InterfacePort) port;
      icon = iport.icon;
    }
  }

  public Port copy()
  {
    return new InterfacePort( this );
  }

  /** Set the icon and notify about the change. */
  public void setIcon( Icon icon )
  {
    this.icon = icon;
    notifyChanged();
  }

  /** Get the icon. */
  public Icon getIcon()
  {
    return icon;
  }

  /**
   * Adds the four corners of an icon-sized box centred on the port's screen position. Example: a
   * 16×8 icon at (100,50) adds (92,46) through (108,54).
   */
  public void addToBounds( Rectangle2D result, NodeRealizer r )
  {
    double iconWidth = getIconWidth();
    double iconHeight = getIconHeight();
    double x = getScreenX( r ) - iconWidth / 2.0;
    double y = getScreenY( r ) - iconHeight / 2.0;
    result.add( x, y );
    result.add( x + iconWidth, y + iconHeight );
    result.add( x, y + iconHeight );
    result.add( x + iconWidth, y );
  }

  /**
   * Once the realizer reports a hit, point moves toward (x2,y2) by the larger icon side. Example:
   * point (0,0), end (30,40), icon 10×6: the shift is 10, the length is 50, so dx=6 and dy=8, the
   * point becomes (6,8), and the offsets become (3,4). If point already equals (x2,y2), nothing
   * changes and the old offsets remain.
   */
  public boolean intersects( NodeRealizer r, double x1, double y1, double x2, double y2, Point2D point )
  {
    if ( r.intersectsLine( x1, y1, x2, y2, point ) )
    {
      double iconOffset = Math.max( getIconWidth(), getIconHeight() );
      // Move the point outward along the line by the icon size.
      double dx = x2 - point.getX();
      double dy = y2 - point.getY();
      double length = dx * dx + dy * dy;
      if ( length > 0.0 )
      {
        // Want to extend by iconOffset.
        length = Math.sqrt( length );
        dx = dx * iconOffset / length;
        dy = dy * iconOffset / length;
        point.setLocation( point.getX() + dx, point.getY() + dy );
        offsetX = (float)( dx / 2.0 );
        offsetY = (float)( dy / 2.0 );
      }
      return true;
    }
    return false;
  }

  /**
   * The icon is centred on the source point when this is the owner's source port and on the target
   * point otherwise, then pulled back by the cached offsets. The inherited port drawing follows
   * only when the owner is visible; without an icon, only the inherited drawing runs.
   */
  public void draw( Graphics2D g, NodeRealizer r )
  {
    boolean eax = NodeRealizer.ENABLED;
    if ( icon != null )
    {
      Point2D p;
      if ( owner.getSourcePort() == this )
      {
        p = owner.getSourcePoint();
        if ( eax )
        {
          p = owner.getTargetPoint();
        }
      }
      else
      {
        p = owner.getTargetPoint();
      }
      // No component is passed to paintIcon, and the position is cut to int. Example: endpoint
      // (50,30), 10×10 icon, offsets (3,4) give (42,21).
      icon.paintIcon( null, g, (int)( p.getX() - getIconWidth() / 2.0 - offsetX ), (int)( p.getY() - getIconHeight() / 2.0 - offsetY ) );
      if ( !owner.isVisible() )
      {
        return;
      }
      else
      {
        super.draw( g, r );
        if (!eax)
        {
          return;
        }
      }
    }
    super.draw( g, r );
  }

  double getIconWidth()
  {
    return icon != null ? icon.getIconWidth() : 1.0;
  }

  double getIconHeight()
  {
    return icon != null ? icon.getIconHeight() : 1.0;
  }

  /**
   * First tests an icon-sized box around the endpoint, shifted by the cached offsets. If that
   * misses and the owner is visible, tests the same size of box around the port's screen position
   * on the matching realizer.
   */
  public boolean contains( double x, double y )
  {
    boolean eax = NodeRealizer.ENABLED;
    Point2D p;
    if ( owner.getSourcePort() == this )
    {
      p = owner.getSourcePoint();
      if ( eax )
      {
        p = owner.getTargetPoint();
      }
    }
    else
    {
      p = owner.getTargetPoint();
    }
    double ix = p.getX() - offsetX;
    double iy = p.getY() - offsetY;
    if ( ix - getIconWidth() / 2.0 <= x && ix + getIconWidth() / 2.0 >= x &&
      iy - getIconHeight() / 2.0 <= y && iy + getIconHeight() / 2.0 >= y )
    {
      return true;
    }
    else if ( owner.isVisible() )
    {
      NodeRealizer r;
      if ( owner.getSourcePort() == this )
      {
        r = owner.getSourceRealizer();
        if ( eax )
        {
          r = owner.getTargetRealizer();
        }
      }
      else
      {
        r = owner.getTargetRealizer();
      }
      double ax = getScreenX( r );
      double ay = getScreenY( r );
      return ax - getIconWidth() / 2.0 <= x && ax + getIconWidth() / 2.0 >= x &&
        ay - getIconHeight() / 2.0 <= y && ay + getIconHeight() / 2.0 >= y;
    }
    return false;
  }

  /**
   * An icon that is not Serializable is written as a false flag, so readData does not restore it.
   */
  public void writeData( ObjectOutputStream sout )
    throws IOException
  {
    sout.writeByte( 0 );
    super.writeData( sout );
    if ( icon != null && ( icon instanceof Serializable ) )
    {
      sout.writeBoolean( true );
      sout.writeObject( icon );
      if ( !NodeRealizer.ENABLED )
      {
        return;
      }
    }
    sout.writeBoolean( false );
  }

  /**
   * Only format byte 0 is accepted; any other value throws CorruptDataException. The read order
   * must match writeData: port data, flag, then the icon.
   */
  public void readData( ObjectInputStream sin )
    throws IOException, ClassNotFoundException
  {
    switch ( sin.readByte() )
    {
    default:
      throw new CorruptDataException();
    case 0:
      super.readData( sin );
      boolean hasIcon = sin.readBoolean();
      if ( hasIcon )
      {
        icon = (Icon)sin.readObject();
        if ( NodeRealizer.ENABLED )
        {
          throw new CorruptDataException();
        }
      }
      break;
    }
  }

  public String toString()
  {
    return new StringBuffer()
      .append("InterfacePort: (")
      .append(getX()).append(',')
      .append(getY()).append(')')
      .toString();
  }
}
