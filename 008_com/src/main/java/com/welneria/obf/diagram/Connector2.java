/*
 * Keeps a list of Anchor items laid out from an insert position and paints them through a Drawable
 * painter tied to a GraphComponent view. Items from addItem wait in pendingItems and only join the
 * live list when layoutItems runs. layoutItems sorts the items, lets each anchor arrange itself,
 * drops invalid items and duplicate user objects, and stores the result as offsetX/offsetY
 * relative to offset. The painter reads items, visible, color and these offsets each time it is
 * called, so drawing follows the last layout. Static helpers draw arrow-tipped lines, and
 * collectUnlinked gathers nodes that the paint context's findNext chain does not reach.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.B.I.layout.EdgeReconnector;
import com.welneria.obf.B.I.layout.InsetsBounded;
import com.welneria.obf.graph.geom.Point2;
import com.welneria.obf.graph.geom.RectUtil;
import com.welneria.obf.graph.util.Sorter;
import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.graph.base.NodeCursor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Connector2
{
	private GraphComponent view;
  private Drawable painter;
  /**
   * Live laid-out list. layoutItems replaces it with the caller's list. It is the immutable empty
   * list before the first layout and after reset or resetItems.
   */
  private List items = Collections.EMPTY_LIST;
  private double spacing = 5;
  /**
   * Shift of the last layout result from offset; the painter adds it back to offset. Example:
   * offset (10,20) and result (15,40) give offsetX 5 and offsetY 20, so the base point is (15,40).
   */
  private double offsetX;
  private double offsetY;
  /**
   * Items waiting for the next layout. layoutItems merges them but never clears this list, so they
   * are merged again on every layout until clearItems or reset.
   */
  private List pendingItems = new ArrayList();
  private final List overlays = new ArrayList();
  private boolean visible = true;
  private Color color = Color.LIGHT_GRAY;
  /**
   * Origin of the layout; layoutItems measures offsetX/offsetY from the value read at its entry.
   */
  private Point2 offset = Point2.ORIGIN;

	public Connector2( GraphComponent theView )
  {
  	view = theView;
    // The anonymous painter holds no state of its own and reads the connector's fields at call
    // time, so a change to color, visible or items shows on the next draw.
    painter = new Drawable()
    {
      // The colour is set before the visibility check. Each anchor builds a renderer from this
      // connector and the base point, which is offset plus the layout shift; with
      // NodeRealizer.ENABLED set, only the first item is drawn.
      public void draw( Graphics2D g )
      {
        boolean ea = NodeRealizer.ENABLED;
        g.setColor( color );
        if ( items != null && visible )
        {
          Point2 basePoint = new Point2( offset.x + offsetX, offset.y + offsetY );

          for ( int i = 0; i < items.size(); i++ )
          {
            Anchor item = ( Anchor )items.get( i );
            Drawable rend = item.getRenderer( Connector2.this, basePoint );
            rend.draw( g );
            if ( ea )
            {
              break;
            }
          }
        }
      }
      public Rectangle getBounds()
      {
        boolean ea = NodeRealizer.ENABLED;
        // Starts as an empty rectangle with negative width and height; it is returned unchanged
        // when hidden or when there are no items.
        Rectangle r = new Rectangle( 0, 0, -1, -1 );
        if ( items != null && visible )
        {
          Point2 basePoint = new Point2( offset.x + offsetX, offset.y + offsetY );

          for ( int i = 0; i < items.size(); i++ )
          {
            Anchor item = ( Anchor )items.get( i );
            Drawable rend = item.getRenderer( Connector2.this, basePoint );
            Rectangle b = rend.getBounds();
            if ( ea )
            {
              return b;
            }
            RectUtil.union( b, r, r );
            if ( ea )
            {
              break;
            }
          }
        }

        return r;
      }
    };
  }

  public Color getColor()
  {
    return color;
  }

  public void setColor( Color color )
  {
    this.color = color;
  }

  public boolean isVisible()
  {
    return visible;
  }

  public void setVisible( boolean visible )
  {
    this.visible = visible;
  }

  /**
   * The item is not drawn until the next layoutItems merges it into the live list.
   */
  public void addItem( Anchor item )
  {
    pendingItems.add( item );
  }

  public void removeItem( Anchor item )
  {
    pendingItems.remove( item );
  }

  public void clearItems()
  {
    pendingItems.clear();
  }

  /**
   * The list passed in becomes the live list without a copy and must be mutable, because addAll
   * and remove are called on it. Each anchor's arrange gets insertPos, the shared nextPos, and the
   * side returned by the previous anchor, starting from 0. Example: insertPos (100,50), offset
   * (0,0), and every arrange returning 0 give the result (100,50) and offsets 100 and 50. With no
   * items at all, the result is insertPos.
   */
  protected Point2 layoutItems( List items, Point2 insertPos )
  {
    boolean ea = NodeRealizer.ENABLED;
    Point2 start = getOffset();
    Point2 result;
    this.items = items;
    this.items.addAll( pendingItems );
    if ( this.items.size() > 0 )
    {
      Sorter.sort( this.items, null );
      // A mutable copy of insertPos, so that arrange calls can move it without changing the
      // caller's point.
      Point2D.Double nextPos = new Point2D.Double( insertPos.x, insertPos.y );
      byte insertSide = 0;
      for ( int i = 0; i < this.items.size(); i++ )
      {
        Anchor item = ( Anchor )this.items.get( i );
        insertSide = item.arrange( insertPos, nextPos, insertSide );
        if ( ea )
        {
          break;
        }
      }
      // A final side of 0 keeps insertPos as the result; any other value takes the position built
      // up in nextPos.
      if ( insertSide != 0 )
      {
        result = new Point2( nextPos.x, nextPos.y );
      }
      else
      {
        result = insertPos;
      }

      // Remove invalid items and items with a duplicate user object
      HashSet universe = new HashSet();
      // Walking backwards lets remove(i) run without skipping unvisited entries. For duplicates,
      // the entry with the highest index is seen first and survives; items with a null user object
      // are never treated as duplicates.
      for ( int i = this.items.size()-1; i >= 0; i-- )
      {
        Anchor item = ( Anchor )this.items.get( i );
        if ( !item.isValidAt( insertPos, result, insertSide ) )
        {
          this.items.remove( i );
        }
        else if ( item.getUserObject() != null )
        {
          if ( !universe.add( item.getUserObject() ) )
          {
            this.items.remove( i );
          }
        }
        if ( ea )
        {
          break;
        }
      }

      // Measured from start, read before layout, so a setOffset call made later shifts the drawn
      // base point by the same amount.
      offsetX = result.x - start.x;
      offsetY = result.y - start.y;
    }
    else
    {
      offsetX = insertPos.x - start.x;
      offsetY = insertPos.y - start.y;
      result = insertPos;
    }

    return result;
  }

  public GraphComponent getView()
  {
    return view;
  }

  public Drawable getPainter()
  {
    return painter;
  }

  public void setView( GraphComponent view )
  {
    this.view = view;
  }

  /**
   * Draws the segment, then at each end a crossbar perpendicular to it plus two wing strokes that
   * form an outward-pointing tip. Because x1 == x2 is tested first, a zero-length segment takes
   * direction (0,1).
   */
  static void drawDoubleArrow( Graphics2D g, double x1, double y1, double x2, double y2 )
  {
    g.draw( new Line2D.Double( x1, y1, x2, y2 ) );
    double d1;
    double d2;
    if ( x1 == x2 )
    {
      d1 = 0;
      d2 = y1 > y2 ? -1 : 1;
    }
    else if ( y1 == y2 )
    {
      d1 = x1 > x2 ? -1 : 1;
      d2 = 0;
    }
    else
    {
      d1 = x2 - x1;
      d2 = y2 - y1;
      double length = Math.abs( d1 * d1 + d2 * d2 );
      if ( length != 0 )
      {
        d1 /= length;
        d2 /= length;
      }
      else
      {
        d1 = 1;
        d2 = 0;
      }
    }

    // (x3,y3) is the direction scaled by 5, and (nx3,ny3) is that vector turned 90 degrees.
    // Example: a segment from left to right gives x3=5, y3=0, nx3=0, ny3=5. At x1 the wings run
    // from (x1,y1) to (x1+5,y1±5), pointing the tip left.
    double arrowLength = 10.0 / 2;
    double x3 = d1 * arrowLength;
    double y3 = d2 * arrowLength;
    double nx3 = -y3;
    double ny3 = x3;

    g.draw( new Line2D.Double( x1 + nx3, y1 + ny3, x1 - nx3, y1 - ny3 ) );
    g.draw( new Line2D.Double( x1, y1, x1 + nx3 + x3, y1 + ny3 + y3 ) );
    g.draw( new Line2D.Double( x1, y1, x1 - nx3 + x3, y1 - ny3 + y3 ) );

    g.draw( new Line2D.Double( x2 + nx3, y2 + ny3, x2 - nx3, y2 - ny3 ) );
    g.draw( new Line2D.Double( x2, y2, x2 + nx3 - x3, y2 + ny3 - y3 ) );
    g.draw( new Line2D.Double( x2, y2, x2 - nx3 - x3, y2 - ny3 - y3 ) );
  }

  /**
   * Same direction and wing math as drawDoubleArrow, but without the crossbars.
   */
  static void drawArrowTips( Graphics2D g, double x1, double y1, double x2, double y2 )
  {
    g.draw( new Line2D.Double( x1, y1, x2, y2 ) );
    double d1;
    double d2;
    if ( x1 == x2 )
    {
      d1 = 0;
      d2 = y1 > y2 ? -1 : 1;
    }
    else if ( y1 == y2 )
    {
      d1 = x1 > x2 ? -1 : 1;
      d2 = 0;
    }
    else
    {
      d1 = x2 - x1;
      d2 = y2 - y1;
      double length = Math.abs( d1 * d1 + d2 * d2 );
      if ( length != 0 )
      {
        d1 /= length;
        d2 /= length;
      }
      else
      {
        d1 = 1;
        d2 = 0;
      }
    }

    double arrowLength = 10.0 / 2;
    double x3 = d1 * arrowLength;
    double y3 = d2 * arrowLength;
    double nx3 = -y3;
    double ny3 = x3;

    g.draw( new Line2D.Double( x1, y1, x1 + nx3 + x3, y1 + ny3 + y3 ) );
    g.draw( new Line2D.Double( x1, y1, x1 - nx3 + x3, y1 - ny3 + y3 ) );

    g.draw( new Line2D.Double( x2, y2, x2 + nx3 - x3, y2 + ny3 - y3 ) );
    g.draw( new Line2D.Double( x2, y2, x2 - nx3 - x3, y2 - ny3 - y3 ) );
  }

  /**
   * True when the node's x/y/width/height box overlaps the view's visible rectangle.
   */
  protected boolean intersectsView( NodeRealizer n )
  {
    if ( !view.getVisibleRect().intersects( n.getX(), n.getY(), n.getWidth(), n.getHeight() ) )
    {
      return false;
    }
    return true;
  }

  /**
   * Only the segment p1–p2 is tested against the visible rectangle.
   */
  protected boolean intersectsLine2( AbstractEdge line, Point2 p1, Point2 p2 )
  {
    return view.getVisibleRect().intersectsLine( p1.x, p1.y, p2.x, p2.y );
  }

  /**
   * Results are appended to unlinked, which is not cleared first. For each visible node in
   * topList, the chain from reconnector.findNext is followed and each node is added to linked. The
   * walk stops at a node that is not connectable, or at one already linked, which ends cyclic
   * chains. All of topList then counts as linked, including hidden nodes, and every model node
   * outside linked is added to unlinked. Without a paint context, only topList counts as linked.
   */
  protected void collectUnlinked( Collection topList, Collection unlinked )
  {
    boolean ea = NodeRealizer.ENABLED;
    GraphView model = view.getModel();
    EdgeReconnector reconnector = model.getPaintContext();
    Set linked = new HashSet();
    if ( reconnector != null )
    {
      outer:
      for ( Iterator i1 = topList.iterator(); i1.hasNext();  )
      {
        Node2 n = ( Node2 )i1.next();
        if (!model.isNodeVisible( n ))
        {
          continue;
        }
        Node2 next = reconnector.findNext( n );
        while ( next != null )
        {
          if ( !isConnectable( next ) )
          {
            if ( !ea )
            {
              continue outer;
            }
          }
          if ( !linked.add( next ) )
          {
            if ( !ea )
            {
              continue outer;
            }
          }
          next = reconnector.findNext( next );
          if ( ea )
          {
            break;
          }
        }
        if ( ea )
        {
          break;
        }
      }
    }
    linked.addAll( topList );

    for ( NodeCursor nc = model.getNodeCursor(); nc.isValid(); nc.next() )
    {
      Node2 n = nc.node();
      if ( !linked.contains( n ) )
      {
        unlinked.add( n );
      }
      if ( ea )
      {
        break;
      }
    }
  }

  /**
   * Without a model every node counts as connectable. Otherwise the model must have a realizer for
   * n, and its layout must be non-null and auto-layout.
   */
  private boolean isConnectable( Node2 n )
  {
    GraphView model = view.getModel();
    if ( model != null )
    {
      NodeRealizer realizer = model.getRealizer( n );
      InsetsBounded bounds = realizer.getLayout();
      return bounds != null && bounds.isAutoLayout();
    }
    return true;
  }

  public double getSpacing()
  {
    return spacing;
  }

  public void setSpacing( double spacing )
  {
    this.spacing = spacing;
  }

  /**
   * Clears pending items and removes the painter from the view. offsetX/offsetY, overlays, colour
   * and visibility keep their values.
   */
  public void reset()
  {
    clearItems();
    if ( view != null )
    {
      view.removeNode( getPainter() );
    }
    items = Collections.EMPTY_LIST;
    offset = Point2.ORIGIN;
  }

  /**
   * Passes the painter to the view's addSelection; view must be non-null.
   */
  protected void detachPainter()
  {
    getView().addSelection( getPainter() );
  }

  /**
   * Pending items stay, so the next layoutItems brings them back.
   */
  public void resetItems()
  {
    items = Collections.EMPTY_LIST;
  }

  public void clearOverlays()
  {
    overlays.clear();
  }

  public void addOverlay( Overlay overlay )
  {
    overlays.add( overlay );
  }

  protected List getOverlays()
  {
    return overlays;
  }

  public void setOffset( Point2 offset )
  {
    this.offset = offset;
  }

  public Point2 getOffset()
  {
    return offset;
  }

  /**
   * Returns the live list itself, which layoutItems later mutates.
   */
  List getItems()
  {
    return items;
  }
}
