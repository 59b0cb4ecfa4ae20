/*
 * Walks a point cursor as consecutive segments of an open path. lastPoint holds a segment's start
 * while the cursor rests on its end, so nextSegment pairs the two and advance slides both forward
 * by one point.
 */
package app.geom;

/**
 * Iterate over a sequence as a series of edges of an open path.
 */
class SegmentIterator implements AreaIterator {
  PointCursor cursor;
  Point2      lastPoint = null;
  
  /**
   * Consumes the first point so the cursor already sits on the first segment's end; with an empty
   * cursor lastPoint stays null.
   */
  SegmentIterator(PointCursor cursor) {
    this.cursor = cursor;
    if (this.cursor.hasCurrent()) {
      lastPoint = this.cursor.current();
      this.cursor.advance();
    }
  }

  public boolean hasNext() {
    return cursor.hasCurrent();
  }
  
  public void advance() {
    lastPoint = cursor.current();
    cursor.advance();    
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }
  
  public void skip() {
    cursor.reset();
    if (cursor.hasCurrent()) {
      lastPoint = cursor.current();
      cursor.advance();
    }
  }
  
  public void skipPair() {
    cursor.moveToLast();
    cursor.retreat();
    if (cursor.hasCurrent()) {
      lastPoint = cursor.current();
      cursor.advance();
    }
  }
  
  public Object nextObject() {
    return nextSegment();
  }

  public LineSegment nextSegment() {
    Point2 current = cursor.current();
    if (lastPoint == null || current == null)
      throw new NullPointerException();
    return new LineSegment(lastPoint, current);
  }

  /**
   * n points form n-1 segments, and fewer than two form none.
   */
  public int segmentCount() {
    if (cursor.size() < 2)
      return 0;
    else
      return cursor.size() - 1;
  }
}
