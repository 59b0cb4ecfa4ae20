/*
 * A label candidate holding a location and size or a box, a placement value and layout info. Each
 * constructor passes its arguments to the matching Node2 constructor, some with an angles flag.
 */
package app.layout;

import app.geom.Outline;
import app.geom.Point2;
import app.geom.Size;

 public class PlacedLabel extends Node2 {

  public PlacedLabel(Point2 location, Size size, Object value, LabelLayoutInfo info) {
    super(location, size, value, info);
  }

  public PlacedLabel(Point2 location, Size size, Object value, LabelLayoutInfo info, boolean angles) {
    super(location, size, value, info, angles);
  }
  
  public PlacedLabel(Outline box, Object value, LabelLayoutInfo info, boolean angles) {
    super(box, value, info, angles);
  }
  
  public PlacedLabel(Outline box, Object value, LabelLayoutInfo info) {
    super(box, value, info);
  }

}
