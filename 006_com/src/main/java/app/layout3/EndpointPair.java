package app.layout3;

import app.geom.Point2;

/**
 * Represents two movable endpoints that form a line
 */
public final class EndpointPair {
  
  private Movable first;
  private Movable second;
  
  private boolean linked; // Are the two points horizontal or vertically oriented towards each other
  boolean horizontal; // Whether snapping compares x-coordinates
  
  /**
   * Creates an endpoint pair which includes: 2 movable objects, the lines orientation, and classifies
   * the joined endpoints
   * @param a - The first object
   * @param b - The second object
   */
  public EndpointPair(Movable a, Movable b) {
     
    double dx = a.getOrigin().x - b.getOrigin().x;
    double dy = a.getOrigin().y - b.getOrigin().y;
    
    // With the same x, the segment is vertical, or the points coincide with different free-Y
    // settings. Snapping then compares x against guide lines of kind 1.
    if(dx == 0 && (dy != 0 || a.isFreeY() != b.isFreeY())) { // endpoints are vertically orientated
      horizontal = true;
      linked = true;
      
      if(!DiagramNode.debugFlag) {
        first = a;
        second = b;
        return;
      }
    }
    
    if(dy == 0 && (dx != 0 || a.isFreeX() != b.isFreeX())) { // endpoints are horizontally orientated
      horizontal = false;
      linked = true;
      
      if(DiagramNode.debugFlag) {
        linked = false;
        horizontal = true;
      }
    }else {
      // If the points share neither x nor y, the pair is unlinked and collide always returns
      // DEFAULT.
      horizontal = true;
      linked = false;
    }
    
    first = a;
    second = b;
  }
  
  /**
   * Creates a constraint that snaps the endpoint pair to the guideline
   * @param line The guideline colliding with the endpoint pair
   * @param point The reference point of the movement
   * @param dx The change in the x-axis
   * @param dy The change in the y-axis
   * @param distance The maximum snapping distance
   * @return A constraint between the guideline and endpoint pair
   */
  Constraint collide(GuideLine line, Point2 point, double dx, double dy, double distance) {
    if(!linked) {
      return Constraint.DEFAULT;
    }
    
    // Only lines whose kind matches the orientation are considered. Kind 1 pairs with x comparison
    // and any other kind with y.
    if(horizontal != (line.getKind() == 1)) {
      return Constraint.DEFAULT;
    }
    
    double displacement;
    
    if(horizontal) {
      // ex is the distance from the first endpoint's moved x to the line. The reference point is
      // shifted by the same ex, so the first endpoint lands on the line.
      double ex = line.getOrigin().x - first.xAt(dx);
      
      if(Math.abs(ex) < distance) {
        // The overlap test uses the moved y range of both endpoints, so endpoint order does not
        // matter.
        double firstCord = Math.min(first.yAt(dy), second.yAt(dy));
        double secondCord = Math.max(first.yAt(dy), second.yAt(dy));
        
        // check that the pair overlaps the line's range
        if(firstCord < line.getEnd() && secondCord > line.getStart()) {
          if(line instanceof BoundsProvider) {
            // Snap strength is half the line's scale. Lines that provide bounds get a
            // range-limited handle instead of a plain constraint.
            return new RangeBoundHandleY(this, 0.5 * line.getScale(), null, true, point.x + dx + ex, line.getData(), line);
          }
          return Constraint.create(0.5 * line.getScale(), line, true, point.x + dx + ex, line.getData());
        }
      }
      
    }else {
      // displacement is the same distance as ex, measured in y against a row line.
      displacement = line.getOrigin().y - first.yAt(dy);
      
      if(Math.abs(displacement) < distance) {
        double firstCord = Math.min(first.xAt(dx), second.xAt(dx));
        double secondCord = Math.max(first.xAt(dx), second.xAt(dx));
        
        // check that the pair overlaps the line's range
        if(firstCord < line.getEnd() && secondCord > line.getStart()) {
          if(line instanceof BoundsProvider) {
            return new RangeBoundHandleX(this, 0.5 * line.getScale(), null, false, point.y + dy + displacement, line.getData(), line);
          }
          return Constraint.create(0.5 * line.getScale(), line, false, point.y + dy + displacement, line.getData());
        }
      }
    }
    return Constraint.DEFAULT;
  }
  
  /**
   * Moves both endpoints using x and y coordinates as a delta
   * @param dx The delta x
   * @param dy The delta y
   */
  void moveBy(double dx, double dy) {
	// Both endpoints get the same values. In BendHandle and SourceAnchor these are offsets from
	// each endpoint's own origin.
	first.moveTo(dx, dy);
	second.moveTo(dx, dy);
  }
  
  /**
   * Getter for the first object of the EndpointPair
   * @return The first endpoint object of the pair
   */
  public Movable getFirst() {
	  return first;
  }
  
  /**
   * Getter for the second object of the EndpointPair
   * @return The second endpoint object of the pair
   */
  public Movable getSecond() {
	  return second;
  }
  
  /**
   * Gets the first movable object
   * @param field - The endpoint pair source
   * @return The first object from the pair
   */
  static Movable firstOf(EndpointPair field) {
    return field.first;
  }
  
  /**
   * Gets the second movable object
   * @param field - The endpoint pair source
   * @return The second object from the pair
   */
  static Movable secondOf(EndpointPair field) {
    return field.second;
  }
}
