package app.graphml;

import app.geom.Point2;
import app.linked.ChainList;

/**
 * ElementParser that parses simple point elements.
 */
public class PointListParser extends ElementParser {

  private ChainList points;
  private ElementParser pointParser = new ElementParser();

  public PointListParser() {
    addChild( "point", pointParser );
  }

  /**
   * Clears the attributes and starts a new point list.
   */
  public void clearAttributes() {
    super.clearAttributes();
    points = new ChainList();
  }

  /**
   * Composes a point from child data.
   */
  public void onChildEnd( ElementParser child ) {
    if ( child == pointParser ) {
      points.add( new Point2( pointParser.getDouble( "x" ), pointParser.getDouble( "y" ) ) );
    }
  }

  /**
   * Returns the last constructed chain.
   * @return a ChainList instance or null.
   */
  public ChainList getPoints() { return points; }

  /**
   * Returns the last constructed chain.
   * @return a ChainList instance or null.
   */
  public Object getResult() { return points; }

}
