package app.layout;

import app.geom.Box2;
import app.geom.Outline;
import app.geom.Point2;
import app.geom.Size;
import app.linked.ChainList;

/**
 * Node label model with seventeen fixed positions, one bit each, identified by the boxed flag
 * value; the constructor flags decide which positions become candidates.
 */
public class LabelPlacer implements LabelModel {
  /**
   * Places the label outside the node's top side, horizontally centered.
   */
  public static final int POS_TOP_LEFT = 1;
  /**
   * Places the label outside the node's top left corner.
   */
  public static final int POS_TOP = 2;
  /**
   * Places the label outside the node's top right corner.
   */
  public static final int POS_LEFT_ALIGNED = 4;
  /**
   * Places the label outside the node's right side, vertically centered.
   */
  public static final int POS_RIGHT_ALIGNED = 8;
  /**
   * Places the label outside the node's left side, vertically centered.
   */
  public static final int POS_CENTER_ALIGNED = 16;
  /**
   * Places the label outside the node's bottom side, horizontally centered.
   */
  public static final int POS_BOTTOM = 32;
  /**
   * Places the label outside the node's bottom left corner.
   */
  public static final int POS_BOTTOM_LEFT = 64;
  /**
   * Places the label outside the node's bottom right corner.
   */
  public static final int POS_BOTTOM_RIGHT = 128;
  /**
   * Places the label at the center of the node.
   */
  public static final int POS_ANGLE_START = 256;
  /**
   * Places the label inside the node at its bottom side, horizontally centered.
   */
  public static final int POS_ANGLE_END = 512;
  /**
   * Places the label inside the node at its top side, horizontally centered.
   */
  public static final int POS_FREE_ANGLE = 1024;
  /**
   * Places the label inside the node at its left side, vertically centered.
   */
  public static final int POS_ABOVE = 2048;
  /**
   * Places the label inside the node at its right side, vertically centered.
   */
  public static final int POS_BELOW = 4096;
  /**
   * Places the label inside the node's top left corner.
   */
  public static final int POS_LEFT = 8192;
  /**
   * Places the label inside the node's top right corner.
   */
  public static final int POS_RIGHT = 16384;
  /**
   * Places the label inside the node's bottom left corner.
   */
  public static final int POS_CENTER = 32768;
  /**
   * Places the label inside the node's bottom right corner.
   */
  public static final int POS_ANY_EDGE = 65536;
  /**
   * Combines the positions outside the node's top and bottom sides.
   */
  public static final int POS_HORIZONTAL_MASK = POS_TOP_LEFT | POS_BOTTOM;
  /**
   * Combines all positions inside the node's bounds.
   */
  public static final int POS_ALL_MASK = POS_ANGLE_START | POS_ANGLE_END | POS_FREE_ANGLE | 
                                         POS_ABOVE | POS_BELOW | POS_LEFT | POS_RIGHT | 
                                         POS_CENTER | POS_ANY_EDGE;
  /**
   * Combines the positions outside the four sides of the node.
   */
  public static final int POS_VERTICAL_MASK = POS_TOP_LEFT | POS_RIGHT_ALIGNED | POS_CENTER_ALIGNED | POS_BOTTOM;
  /**
   * Combines the positions outside the four corners of the node.
   */
  public static final int POS_DIAGONAL_MASK = POS_TOP | POS_LEFT_ALIGNED | POS_BOTTOM_LEFT | POS_BOTTOM_RIGHT;
  /**
   * Combines all eight positions outside the node's bounds.
   */
  public static final int POS_FULL_MASK = POS_TOP_LEFT | POS_TOP | POS_LEFT_ALIGNED | POS_RIGHT_ALIGNED | 
    POS_CENTER_ALIGNED | POS_BOTTOM | POS_BOTTOM_LEFT | POS_BOTTOM_RIGHT;
  
  /**
   * One boxed value per single-bit position, in ascending bit order; getCandidates walks this
   * array, so candidates come out in this order and carry these elements as values.
   */
  static final Integer[] PLACEMENT_FLAGS = new Integer[] {
    new Integer(POS_TOP_LEFT), new Integer(POS_TOP), 
    new Integer(POS_LEFT_ALIGNED), new Integer(POS_RIGHT_ALIGNED), new Integer(POS_CENTER_ALIGNED),
    new Integer(POS_BOTTOM), new Integer(POS_BOTTOM_LEFT), new Integer(POS_BOTTOM_RIGHT),
    new Integer(POS_ANGLE_START), new Integer(POS_ANGLE_END), new Integer(POS_FREE_ANGLE),
    new Integer(POS_ABOVE), new Integer(POS_BELOW), 
    new Integer(POS_LEFT), new Integer(POS_RIGHT), new Integer(POS_CENTER),
    new Integer(POS_ANY_EDGE)
  };

  /**
   * Shared instances returned by getDefaultPlacement, so repeated calls return the identical
   * object.
   */
  private static final Object FLAG_256_OBJECT = new Integer(POS_ANGLE_START);
  private static final Object FLAG_4_OBJECT = new Integer(POS_LEFT_ALIGNED);
  private static final Object FLAG_1_OBJECT = new Integer(POS_TOP_LEFT);
  private static final Object FLAG_8_OBJECT = new Integer(POS_RIGHT_ALIGNED);

  private double distance;
  /**
   * Fixed after construction, while distance can change later through setDistance and affects
   * every position computed afterwards.
   */
  private final int flags;

  /**
   * Creates a new label placer, with the margin being set to 4.0 and
   * allowing {@link LabelPlacer#POS_ALL_MASK} to be used for layout.
   */
  public LabelPlacer() {
    this(POS_ALL_MASK, 4.0d);
  }

  /**
   * Creates a new label placer, with the margin being set to 4.0 using 
   * a specified set of constants specifying the allowed positions.
   */
  public LabelPlacer(int flags) {
    this(flags, 4.0d);
  }
  
  /**
   * Creates a new label placer using a specified set of constants specifying the 
   * allowed positions and a particular distance to the node's bounding box.
   */
  public LabelPlacer(int flags, double distanceToNode) {
    distance = distanceToNode;
    // Flags are not checked: bits other than the seventeen constants are ignored by getCandidates,
    // and flags of 0 yield no candidates at all.
    this.flags = flags;
  }

  /**
   * Gets the flags, a set of {@link LabelPlacer} constants, that
   * have been used to configure this label placer.
   * Use methods like {@link #matchesFlags(java.lang.Object)} to test for a
   * particular flag. 
   * @return the configuration of this label placer.
   */
  public int getFlags() {
    return flags; 
  }
  
  /**
   * Returns the distance between label and adjacent node's bounding box.
   */
  public double getDistance() {
    return distance;
  }

  /**
   * Sets the distance between label and adjacent node's bounding box.
   * 
   * @param distance The distance between label and node.
   */
  public void setDistance(double distance) {
    this.distance = distance;
  }

  /**
   * Returns the default placement: the first of {@link #POS_ANGLE_START},
   * {@link #POS_LEFT_ALIGNED}, {@link #POS_TOP_LEFT} and {@link #POS_RIGHT_ALIGNED}
   * that is allowed by the flags, or {@link #POS_ANGLE_START} if none of them is.
   */
  public Object getDefaultPlacement() {
    // With flags of 0 the last branch still returns POS_ANGLE_START, even though matchesFlags
    // would reject that value.
    if ((flags & POS_ANGLE_START) != 0) {
      return FLAG_256_OBJECT;
    } else if ((flags & POS_LEFT_ALIGNED) != 0) {
      return FLAG_4_OBJECT;
    } else if ((flags & POS_TOP_LEFT) != 0) {
      return FLAG_1_OBJECT;
    } else if ((flags & POS_RIGHT_ALIGNED) != 0) {
      return FLAG_8_OBJECT;
    } else {
      return FLAG_256_OBJECT;
    }
  }

  /**
   * Returns <code>true</code> if the provided value is an integer value and
   * it shares at least one bit with the flags set via this placer's constructor.
   * @param placementHandle the placement value to test.
   * @return <code>true</code> if the handle matches one of the constants set in constructor.
   */
  public boolean matchesFlags(Object placementHandle) {
    if (placementHandle instanceof Integer) {
      // A handle with several bits matches if any one is allowed, e.g. POS_HORIZONTAL_MASK (33)
      // matches flags of 32.
      return 0 != (((Integer)placementHandle).intValue() & flags);
    } else {
      return false;
    }    
  }
  
  /**
   * The value must be a non-null Integer; null fails on unboxing, and an Integer that is none of
   * the constants yields NaN coordinates.
   */
  public Outline getLabelPosition(Size modelSize, NodeBounds bounds, Object value) {
    return computeLabelPosition(modelSize, bounds, ((Integer)value).intValue());
  }
  
  public ChainList getCandidates(NodeLabel2 label, NodeBounds dpk) {
    ChainList returnValue = new ChainList();
    Box2 labelSize = label.getBox();
    for (int i = 0; i < PLACEMENT_FLAGS.length; i++) {
      if ((flags & PLACEMENT_FLAGS[i].intValue()) != 0) {
        // True exactly for the nine positions in POS_ALL_MASK, the ones inside the node's bounds.
        boolean angles = false;
        switch (PLACEMENT_FLAGS[i].intValue()) {
          case POS_FREE_ANGLE: case POS_ANGLE_START: case POS_ANGLE_END:
          case POS_ABOVE: case POS_BELOW: case POS_LEFT: case POS_RIGHT: case POS_CENTER:
          case POS_ANY_EDGE:
            angles = true;
            break;
        }
        Outline placement = computeLabelPosition(labelSize, dpk, PLACEMENT_FLAGS[i].intValue());
        returnValue.add(new NodeLabel(placement, PLACEMENT_FLAGS[i], label, angles));
      }
    }
    return returnValue;
  }

  /**
   * Computes the label's upper left corner (x, y), with y growing downward, then returns an
   * outline anchored at the lower left corner.
   */
  protected Outline computeLabelPosition(Size labelSize, NodeBounds box, int position) {
    // A position that matches no case leaves both coordinates NaN.
    double x = Double.NaN;
    double y = Double.NaN;
    switch (position) {
      case POS_TOP_LEFT:
        // Example: node (0,0) 100x40, label 30x10, distance 4: x = 35, y = -14, anchor (35, -4).
        x = box.getX() + (box.getWidth() - labelSize.getWidth()) / 2;
        y = box.getY() - labelSize.getHeight() - getDistance();
        break;
      // The four outer corner positions apply the distance only horizontally; vertically the label
      // touches the node's top or bottom line.
      case POS_TOP:
        x = box.getX() - labelSize.getWidth() - getDistance();
        y = box.getY() - labelSize.getHeight();
        break;
      case POS_LEFT_ALIGNED:
        x = box.getX() + box.getWidth() + getDistance();
        y = box.getY() - labelSize.getHeight();
        break;
      case POS_RIGHT_ALIGNED:
        x = box.getX() + box.getWidth() + getDistance();
        y = box.getY() + (box.getHeight() - labelSize.getHeight()) / 2;
        break;
      case POS_CENTER_ALIGNED:
        x = box.getX() - labelSize.getWidth() - getDistance();
        y = box.getY() + (box.getHeight() - labelSize.getHeight()) / 2;
        break;
      case POS_BOTTOM:
        x = box.getX() + (box.getWidth() - labelSize.getWidth()) / 2;
        y = box.getY() + box.getHeight() + getDistance();
        break;
      case POS_BOTTOM_LEFT:
        x = box.getX() - labelSize.getWidth() - getDistance();
        y = box.getY() + box.getHeight();
        break;
      case POS_BOTTOM_RIGHT:
        x = box.getX() + box.getWidth() + getDistance();
        y = box.getY() + box.getHeight();
        break;
      // The only position that ignores the distance entirely.
      case POS_ANGLE_START:
        x = box.getX() + (box.getWidth() - labelSize.getWidth()) / 2;
        y = box.getY() + (box.getHeight() - labelSize.getHeight()) / 2;
        break;
      case POS_ANGLE_END:
        x = box.getX() + (box.getWidth() - labelSize.getWidth()) / 2;
        y = box.getY() + (box.getHeight() - labelSize.getHeight()) - getDistance();
        break;
      case POS_FREE_ANGLE:
        x = box.getX() + (box.getWidth() - labelSize.getWidth()) / 2;
        y = box.getY() + getDistance();
        break;
      case POS_ABOVE:
        x = box.getX() + getDistance();
        y = box.getY() + (box.getHeight() - labelSize.getHeight()) / 2;
        break;
      case POS_BELOW:
        x = box.getX() + (box.getWidth() - labelSize.getWidth()) - getDistance();
        y = box.getY() + (box.getHeight() - labelSize.getHeight()) / 2;
        break;
      case POS_LEFT:
        x = box.getX() + getDistance();
        y = box.getY() + getDistance();
        break;
      case POS_RIGHT:
        x = box.getX() + (box.getWidth() - labelSize.getWidth()) - getDistance();
        y = box.getY() + getDistance();
        break;
      case POS_CENTER:
        x = box.getX() + getDistance();
        y = box.getY() + (box.getHeight() - labelSize.getHeight()) - getDistance();
        break;
      case POS_ANY_EDGE:
        x = box.getX() + (box.getWidth() - labelSize.getWidth()) - getDistance();
        y = box.getY() + (box.getHeight() - labelSize.getHeight()) - getDistance();
        break;
    }
    // Adding the height turns the upper left corner into the lower left anchor the outline
    // expects.
    return new Outline(new Point2(x, y + labelSize.getHeight()), labelSize);
  }
  
  public Object getPlacementValue(Outline label, NodeBounds box) {
    // Reject NaN boxes before they reach the nearest-candidate search.
    if (EdgeRouter.hasNaN(label)) {
      throw new IllegalArgumentException("Invalid label bounds: " + label);
    }
    // Candidates are built from the label's own box size, so only positions, not sizes, differ
    // from the given outline.
    NodeLabelKey dpk = new NodeLabelKey();
    dpk.setOutline(label);
    ChainList candidates = getCandidates(dpk, box);
    // Empty exactly when the flags contain none of the seventeen position bits.
    if (candidates.isEmpty()) {
      return getDefaultPlacement();
    } else {
      // The candidate nearest to the label's current anchor decides the value.
      NodeLabel best = NearestSearch.findNearest(
              candidates,     
              label.getAnchor());
      return best.getValue();
    }
  }
}
