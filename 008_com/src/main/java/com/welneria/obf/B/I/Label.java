/*
 * Holds a text label owned by a NodeRealizer and places it with a placement model (model) and a
 * position object whose type that model decides (position). The byte model codes 0 to 6 pick which
 * model setLayoutPosition builds. setLayoutMode and getLayoutMode translate the position constants
 * 100 to 120 to and from the Integer values used with an MA model. Setters for font size, model,
 * position and owner call invalidateBounds, and intersects and getBounds bring text layout and
 * bounds up to date before they answer. A static block registers handler maps, including a
 * "CroppingLabel" configuration served by the nested DefaultLayout.
 */
package com.welneria.obf.B.I;

import com.welneria.obf.B.G.Connector2;
import com.welneria.obf.B.G.FreePosition;
import com.welneria.obf.B.G.MA;
import com.welneria.obf.B.G.PA;
import com.welneria.obf.B.G.Style;
import com.welneria.obf.B.geom.Box2;
import com.welneria.obf.B.geom.OrientedRectangle;
import com.welneria.obf.B.geom.Size;
import com.welneria.obf.B.graph.Graph;
import com.welneria.obf.B.graph.Node2;
import com.welneria.obf.B.io.CorruptDataException;

import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Text label that is placed relative to its owner by a placement model.
 */
public class Label extends V implements Connector2
{
  // public constants ----------------------------------------

  public static final byte
        // position constants
        CENTER2 = 100,
        BOTTOM2 = 101,
        TOP2 = 102,

        TOP_LEFT2 = 117,
        TOP_RIGHT2 = 118,
        BOTTOM_LEFT2 = 119,
        BOTTOM_RIGHT2 = 120,
        LEFT2 = 115,
        RIGHT2 = 116,


        CENTER_X = 103,

        // compass positions
        NORTH_WEST = 104,
        NORTH_EAST = 105,
        SOUTH_EAST = 106,
        SOUTH_WEST = 107,
        NORTH = 108,
        SOUTH = 109,
        EAST = 110,
        WEST = 111,

        DYNAMIC = 112,
        ANYWHERE = 114,
        UNDEFINED = 113;

  /**
   * Model codes double as row indexes into POSITIONS_BY_MODEL, so CORNERS through EDGE_OPPOSITE
   * must stay 0 to 6 in this order; UNSET_MODEL lies outside that range on purpose.
   */
  public static final byte
        // label placement model codes
        CORNERS = 0,
        INTERNAL = 1,
        SANDWICH = 2,
        SIDES = 3,
        FREE = 4,
        EIGHT_POS = 5,
        EDGE_OPPOSITE = 6,
        UNSET_MODEL = 127;

  /**
   * ORDINAL_ONE equals INTERNAL, which is why the one-argument constructor ends up with the
   * internal model.
   */
  public static final byte
        // ordinal constants
        ORDINAL_ONE = 1,
        ORDINAL_THREE = 3,
        ORDINAL_TWO = 2;

  // constants ------------------------------------------

  private static final byte EDGE_OPPOSITE_ID = Label.EDGE_OPPOSITE;

  /**
   * One row per model code, indexed by code: row 0 is CORNERS, row 6 is EDGE_OPPOSITE.
   * getPositionsFor reads it directly, so a code outside 0 to 6 throws
   * ArrayIndexOutOfBoundsException.
   */
  private static final byte[][] POSITIONS_BY_MODEL=
  {
// corners
  { Label.NORTH_WEST, Label.NORTH_EAST, Label.SOUTH_EAST, Label.SOUTH_WEST},
// internal
  { Label.CENTER2, Label.TOP2, Label.BOTTOM2, Label.LEFT2, Label.RIGHT2,
     Label.TOP_LEFT2, Label.TOP_RIGHT2, Label.BOTTOM_LEFT2, Label.BOTTOM_RIGHT2},
// sandwich
  { Label.NORTH, Label.SOUTH},
// sides
  { Label.NORTH, Label.SOUTH, Label.WEST, Label.EAST },
// free
  { Label.ANYWHERE },
// 8-pos
  { Label.NORTH, Label.SOUTH, Label.EAST, Label.WEST,
    Label.NORTH_WEST, Label.NORTH_EAST, Label.SOUTH_WEST, Label.SOUTH_EAST, },
// edge opposite
  { Label.DYNAMIC }
  };

  // internal state -----------------------------------------------
  NodeRealizer owner;
  /**
   * Placement model that turns content size, owner and position into bounds; null only after
   * UNSET_MODEL or setModel(null).
   */
  private Style model;
  /**
   * Replaced in every constructor by model.createPosition(); it is an Integer for MA models and a
   * FreePosition.Offset for the free model.
   */
  private Object position = new Integer(Label.ORDINAL_ONE);

  /**
   * The initializer runs before the constructor body, so the first MA model is built with size 4.
   */
  private double fontSize = 4;


  // static block -------------------------------------------

  private static final V.RendererSet defaultRegistry;
  /**
   * Shared by all labels; setConfigurationName looks named handler sets up here, such as
   * "CroppingLabel".
   */
  private static final V.RendererRegistry registry;

    /**
     * These Class fields start null and are filled on first use by classForName, so each name is
     * looked up once per class load.
     */
    static Class rendererClass;
    static Class boundsHandlerClass;
    static Class layoutHandlerClass;
    static Class userDataHandlerClass;
    static Class labelModelClass;
    static Class dataKeysClass;
    static Class portModelClass;
    
/**
 * Builds one handler map keyed by handler type. The same map backs both the default set and the
 * registry's base configuration, and the second map overrides only the layout handler and renderer
 * for "CroppingLabel".
 */
static
{
  Map m = new HashMap();
  // The conditional caches the looked-up Class in the static field, so later lookups of the same
  // key reuse it.
  m.put(rendererClass == null ? (rendererClass = classForName("com.welneria.obf.B.I.V$_C")) : rendererClass,
    V.DefaultTextRenderer.INSTANCE);
  m.put(boundsHandlerClass == null ? (boundsHandlerClass = classForName("com.welneria.obf.B.I.V$_H")) : boundsHandlerClass,
    V.DefaultTextRenderer.INSTANCE);
  m.put(layoutHandlerClass == null ? (layoutHandlerClass = classForName("com.welneria.obf.B.I.V$_I")) : layoutHandlerClass,
    new MaxLayout());
  m.put(userDataHandlerClass == null ? (userDataHandlerClass = classForName("com.welneria.obf.B.I.V$_B")) : userDataHandlerClass,
    new TypedHandler((byte) 0));
  defaultRegistry = new V.RendererSet(m,m,null);
  registry = new V.RendererRegistry(m);

  // CroppingLabel configuration
    m = new HashMap();
    m.put(layoutHandlerClass == null ? (layoutHandlerClass = classForName("com.welneria.obf.B.I.V$_I")) : layoutHandlerClass,
    new DefaultLayout());
    m.put(rendererClass == null ? (rendererClass = classForName("com.welneria.obf.B.I.V$_C")) : rendererClass,
      new V.WrappedTextRenderer());
  // Registered after the base map so that "CroppingLabel" adds to the registry built just above.
  registry.register("CroppingLabel",m);
}
  // modifiers --------------------------------------------------

  /**
   * Sets the flags.
   */
  public void setFlags(byte flags)
  {
    super.setFlags(flags);
  }


  /**
   * Applies the named renderer configuration to this label.
   */
  public void setConfigurationName(String configurationName)
  {
    // The configuration name must be one registered in the static block or later through
    // getRegistry().register.
    getRegistry().configure(this, configurationName);
  }

  public static V.RendererRegistry getRegistry()
  {
    return registry;
  }


  // constructors --------------------------------------

  /**
   * Creates an empty label with the default label model (internal).
   */
  public Label()
  {
    this("");
  }


  /**
   * Creates a label with the default label model (internal).
   */
  public Label(String text)
  {
    this(text,Label.ORDINAL_ONE);
  }


  /**
   * Order matters: a model and position must exist before setLayoutPosition, because it checks
   * whether the existing position fits the new model and only creates a fresh one if it does not.
   */
  public Label(String text, byte layoutPosition)
  {
    super();
    model = new MA(130816, fontSize);
    position = model.createPosition();
    setLayoutPosition(layoutPosition);
    setText(text);
  }


  /**
   * Fires a graph event only when the owner's node belongs to a GraphView; a label without an
   * owner or node stays silent.
   */
  void onSelectionChanged()
  {
    if(owner != null && owner.getNode() != null)
    {
      Graph d = owner.getNode().getGraph();
      if(d instanceof GraphView)
      {
        ((GraphView)d).fireGraphEvent(this);
      }
    }
  }
  /**
   * Starts from a label with the default internal model; copyFrom then decides whether the
   * source's model replaces it.
   */
  public Object clone()
  {
    Label c = new Label();
    ((Label) c).copyFrom(this);
    return c;
  }


  /**
   * Copies the state of another text component.
   * Label specific state is only copied if it is a Label.
   * @param s what to copy.
   */
  public void copyFrom(V s)
  {
    // The font size is copied before the model, so an MA model in use here already receives the
    // new size.
    super.copyFrom(s);
    if(s instanceof Label)
    {
      Label c = (Label)s;
      setFontSize(c.getFontSize2());
      if((getLayoutPosition() == Label.UNSET_MODEL) ||
          (getModel() == null))
      {
        setModel(c.getModel());
      }
      // Assigns the source's position object itself through setUserDataHandler, which also
      // refreshes layoutPosition and invalidates bounds.
      setUserDataHandler(c.getPosition());
    }
  }

  public void setLocation(double x, double y)
  {
    super.setLocation(x, y);
    // For a free model the new location becomes the stored offset, so later layout keeps the label
    // where it was moved.
    if(model instanceof FreePosition)
      position = new FreePosition.Offset(x, y);
  }

  /**
   * Invalidates before calling super, so the owner is told through invalidate about labels whose
   * size follows the owner.
   */
  public void invalidateBounds()
  {
    // these layout modes depend on the owner's size
    if(layoutMode == 2 ||
       layoutMode == 1 ||
       layoutMode == 3)
      invalidate();

    super.invalidateBounds();
  }


  public void invalidate()
  {
    super.invalidate();
    if(owner != null)
    {
      // Lets the owning realizer react to every change that invalidates this label.
      owner.labelChanged(this);
    }
  }


  V.RendererSet getDefaultConfiguration()
  {
    return defaultRegistry;
  }


  // accessors -----------------------------------------

  public void setText(String text)
  {
    // text must not be null, because equals is called on it. Equal text returns early, so no
    // "text" event is fired.
    String oldText = getText();
    if(text.equals(oldText))
      return;

    super.setText(text);
    // The event carries the old text and the text as stored after super.setText, and it is only
    // fired when the label belongs to a GraphView.
    GraphView v = getCanvas();
    if(v!=null)
      v.fireRealizerEvent(this, "text", oldText, getText());
  }


  /**
   * Sets the font size.
   */
  public void setFontSize(double d)
  {
    // An MA model keeps its own copy of the size, so it is updated here to keep its bounds in line
    // with the label.
    fontSize = d;
    if(model instanceof MA)
    {
      ((MA)model).setFontSize(fontSize);
    }
    invalidateBounds();
  }


  /**
   * Gets the font size.
   */
  public double getFontSize2()
  {
    return fontSize;
  }


  /**
   * Returns the current placement model.
   */
  public Style getModel()
  {
    return model;
  }


  /**
   * Derives modelType from the model's exact class and, for MA, its model code, so a subclass of
   * MA, C or PA maps to UNSET_MODEL. Example: an MA with code 33 gives SANDWICH. The position is
   * left unchanged.
   */
  public void setModel(Style model)
  {
    this.model = model;
    if(model == null)
    {
      modelType = Label.UNSET_MODEL;
    }
    else if(model.getClass() == (labelModelClass == null ? (labelModelClass = classForName("com.welneria.obf.B.G.MA")) : labelModelClass))
    {
      switch(((MA)model).getModelCode())
      {
        case 33:
          modelType = SANDWICH;
          break;

        case 57:
          modelType = SIDES;
          break;
        // 130816 is the sum of the nine values setLayoutMode uses for INTERNAL's positions, 256
        // through 65536; likewise 198 = 2+4+64+128 for the corners.
        case 130816:
          modelType = INTERNAL;
          break;
        case 198:
          modelType = CORNERS;
          break;
        case 255:
          modelType = EIGHT_POS;
          break;
        default:
          modelType = UNSET_MODEL;
          break;
      }
    }
    else if(model.getClass() == (dataKeysClass == null ? (dataKeysClass = classForName("com.welneria.obf.B.G.C")) : dataKeysClass))
    {
      modelType = FREE;
    }
    else
    {
      if(model.getClass() == (portModelClass == null ? (portModelClass = classForName("com.welneria.obf.B.G.PA")) : portModelClass))
      {
        modelType = EDGE_OPPOSITE_ID;
      }
      else
      {
        modelType = UNSET_MODEL;
      }
    }
    invalidateBounds();
  }

  public Object getPosition()
  {
    return position;
  }

  /**
   * Replaces the position object and then recomputes layoutPosition from it with getLayoutMode.
   */
  public void setUserDataHandler(Object position)
  {
    this.position = position;
    layoutPosition = getLayoutMode();

    invalidateBounds();
  }

  /**
   * Returns null unless both a model and an owner exist; otherwise the model turns the given
   * rectangle into its position type for this owner.
   */
  public Object computePosition(OrientedRectangle srcPt)
  {
    if(model != null)
    {
      NodeRealizer rn = getOwner();
      if(rn != null)
      {
        return model.computePosition(srcPt, rn);
      }
    }
    return null;
  }




  /**
   * Sets the placement model of this label to one of the model codes.
   */
  public void setLayoutPosition(byte layoutPosition)
  {
    // Codes outside 0 to 6 are ignored, except UNSET_MODEL, which clears the model. Example: 7
    // changes nothing, while 127 leaves model null.
    if(layoutPosition<0 || layoutPosition>6)
    {
      if(Label.UNSET_MODEL == layoutPosition)
      {
        modelType = Label.UNSET_MODEL;
        model = null;
      }
      return;
    }
    // The owner is read before the model changes, because the free-model branch below needs it to
    // keep the label in place.
    NodeRealizer rn = owner;
    modelType = layoutPosition;
    Style oldModel = model;

    // Bounds are invalidated before the model is swapped, while the old model is still in place.
    invalidateBounds();

    // instantiate new model:

    switch(modelType)
    {
      case Label.EIGHT_POS: // = 5
        model = new MA(255, fontSize);
        break;

      case Label.CORNERS: // =0
        model = new MA(198, fontSize);
        break;

      case Label.FREE: // =4
        model = new FreePosition();
        break;

      case Label.INTERNAL: // 1
        model = new MA(130816, fontSize);
        break;

      case Label.SANDWICH: // = 2
        model = new MA(33, fontSize);
        break;

      case Label.SIDES: // = 3
        model = new MA(57, fontSize);
        break;

      case Label.EDGE_OPPOSITE: // = 6

        model = new PA(getCanvas(), getOwnerLayer());
        break;
    }

    // check if our preset position is usable with the new model:

    if(oldModel instanceof MA &&
        model instanceof MA &&
        ((MA)model).isValidPosition(position))
    {
      return;
    }

    // Any other switch starts from the new model's default position.
    position = model.createPosition();

        // if we also are a freely positionable label
    if(model instanceof FreePosition && rn != null)
    {
        // point at the far side of the current layout, along its up vector
        double height = layout.getHeight();
        // Example: anchor (0,10), up (0,-1), height 10 gives the far point (0,0). Stepping back by
        // a content height of 8 gives (0,8), and an owner at (100,50) makes it (100,58).
        double upX = layout.getUpX();
        double upY = layout.getUpY();
        double anchorPointX = layout.getAnchorX() + height * upX;
        double anchorPointY = layout.getAnchorY() + height * upY;
        // place a box of the content size there, in absolute coordinates
        OrientedRectangle tmpBounds =
            new OrientedRectangle(anchorPointX-contentHeight*upX+owner.getX(),
                        anchorPointY-contentHeight*upY+owner.getY(),
                        contentWidth, contentHeight, upX, upY);
        // and compute a new freeposition
        position = model.computePosition(tmpBounds,rn);
    }

    // and store this new position.
    layoutPosition = getLayoutMode();
  }


  public boolean isFree()
  {
    return modelType == FREE;
  }


  /**
   * Maps a position constant to the value an MA model uses, then keeps it only if the model
   * accepts it. Example: NORTH becomes 1. An unknown constant becomes 0, and a rejected value only
   * prints an error. For non-MA models nothing happens.
   */
  public void setLayoutMode(byte lm)
  {
    if(!(model instanceof MA))
      return;
    MA m = (MA) model;
    int xxx = 0;
    switch(lm)
    {
      case Label.CENTER2: // 0x64
        xxx = 256;
        break;

      case Label.BOTTOM2: // 0x65
        xxx = 512;
        break;

      case Label.TOP2: // 0x66
        xxx = 1024;
        break;

      case Label.LEFT2: // 0x73
        xxx = 2048;
        break;

      case Label.RIGHT2: // 0x74
        xxx = 4096;
        break;

              case Label.TOP_LEFT2: // 0x75
                xxx = 8192;
                break;

              case Label.TOP_RIGHT2: // 0x76
                xxx = 16384;
                break;

              case Label.BOTTOM_LEFT2: // 0x77
                xxx = 32768;
                break;

              case Label.BOTTOM_RIGHT2: // 0x78
                xxx = 65536;
                break;
      case Label.NORTH_WEST: // 0x68
        xxx = 2;
        break;

      case Label.NORTH_EAST: // 0x69
        xxx = 4;
        break;

      case Label.SOUTH_EAST: // 0x6a
        xxx = 128;
        break;

      case Label.SOUTH_WEST: // 0x6b
        xxx = 64;
        break;

      case Label.NORTH: // 0x6c
        xxx = 1;
        break;

      case Label.SOUTH: // 0x6d
        xxx = 32;
        break;

      case Label.EAST: // 0x6e
        xxx = 8;
        break;

      case Label.WEST: // 0x6f
        xxx = 16;
        break;
    }
    Integer pa = new Integer(xxx);

    if(m.isValidPosition(pa))
    {
      position = pa;
      invalidateBounds();
    }
    else
    {
      System.err.println("NLabel::setPos: ERROR: pos "+lm+" not valid for model "+modelType);
    }
  }


  
  /**
   * Reverse of setLayoutMode for MA models. Example: position 1 gives NORTH. Values with no match,
   * and models other than MA, FreePosition and PA, give UNDEFINED.
   */
  public byte getLayoutMode()
  {
    if(model instanceof MA)
    {
      byte lp = Label.UNDEFINED;
      // With an MA model the position must be an Integer, or this cast throws ClassCastException.
      switch(((Integer)position).intValue())
      {
        case 256:
          lp = Label.CENTER2;
          break;

        case 2048:
          lp = Label.LEFT2;
          break;

        case 4096:
          lp = Label.RIGHT2;
          break;

        case 1024:
          lp = Label.TOP2;
          break;

        case 8192:
          lp = Label.TOP_LEFT2;
          break;

        case 16384:
          lp = Label.TOP_RIGHT2;
          break;

        case 32768:
          lp = Label.BOTTOM_LEFT2;
          break;

        case 65536:
          lp = Label.BOTTOM_RIGHT2;
          break;


        case 512:
          lp = Label.BOTTOM2;
          break;

        case 2:
          lp = Label.NORTH_WEST;
          break;

        case 4:
          lp = Label.NORTH_EAST;
          break;

        case 128:
          lp = Label.SOUTH_EAST;
          break;

        case 64:
          lp = Label.SOUTH_WEST;
          break;

        case 1:
          lp = Label.NORTH;
          break;

        case 32:
          lp = Label.SOUTH;
          break;

        case 8:
          lp = Label.EAST;
          break;

        case 16:
          lp = Label.WEST;
          break;
      }
      // unknown positions fall through to the model type checks below
      if(lp != Label.UNDEFINED)
        return lp;
    }
    if(model instanceof FreePosition)
      return Label.ANYWHERE;

    if(model instanceof PA)
      return Label.DYNAMIC;

    return Label.UNDEFINED;
  }











  /**
   * Sets the offset of a freely positionable label.
   * This only has an effect if isFree() returns true.
   */
  public void setFreeOffset(double xOff, double yOff)
  {
    // Only labels whose modelType is FREE have a position object that can be offset, so others are
    // refused with a warning.
    if(modelType != FREE)
    {
     System.err.println("WARNING: cannot set label offset directly. "+
         "Label is not freely positionable.");
     return;
    }
    // The offset object is changed in place, so anyone else holding the same position object sees
    // the new offset too.
    FreePosition.Offset fp = (FreePosition.Offset) position;
    fp.setOffset(xOff,yOff);
    invalidateBounds();
  }
  

  /**
   * Returns a Map that maps the placement model codes to their display names.
   */                           
  public static Map getModelNames()
  { 
    // LinkedHashMap keeps insertion order, so iteration lists INTERNAL first, then Corners and so
    // on.
    Map ms = new LinkedHashMap(11);
    ms.put(new Byte(Label.INTERNAL), "Internal");
    ms.put(new Byte(Label.CORNERS), "Corners");
    ms.put(new Byte(Label.SANDWICH), "Sandwich");
    ms.put(new Byte(Label.SIDES), "Sides");
    ms.put(new Byte(Label.FREE), "Free");
    ms.put(new Byte(Label.EIGHT_POS), "8-Pos");
    ms.put(new Byte(Label.EDGE_OPPOSITE), "Edge Opposite");
    return ms;
  }
  
  /**
   * Returns a Map that maps this label's position constants to their display names.
   */
  public static Map getPositionNames()
  {
    // Keys are the position constants as Byte, in insertion order; CENTER_X and UNDEFINED are
    // named here even though no model row lists them.
    Map ms = new LinkedHashMap(21);
    ms.put(new Byte(Label.CENTER2), "Center");
    ms.put(new Byte(Label.BOTTOM2), "Bottom");
    ms.put(new Byte(Label.TOP2), "Top");

    ms.put(new Byte(Label.TOP_LEFT2), "Topleft");
    ms.put(new Byte(Label.TOP_RIGHT2), "Topright");
    ms.put(new Byte(Label.BOTTOM_LEFT2), "Bottomleft");
    ms.put(new Byte(Label.BOTTOM_RIGHT2), "Bottomright");
    ms.put(new Byte(Label.LEFT2), "Left");
    ms.put(new Byte(Label.RIGHT2), "Right");


    ms.put(new Byte(Label.CENTER_X), "Center X");
    ms.put(new Byte(Label.NORTH_WEST), "NorthWest");
    ms.put(new Byte(Label.NORTH_EAST), "NorthEast");
    ms.put(new Byte(Label.SOUTH_EAST), "SouthEast");
    ms.put(new Byte(Label.SOUTH_WEST), "SouthWest");
    ms.put(new Byte(Label.NORTH), "North");
    ms.put(new Byte(Label.SOUTH), "South");
    ms.put(new Byte(Label.EAST), "East");
    ms.put(new Byte(Label.WEST), "West");
    ms.put(new Byte(Label.UNDEFINED), "Undefined");
    ms.put(new Byte(Label.DYNAMIC), "Dynamic");
    ms.put(new Byte(Label.ANYWHERE), "Anywhere");
    return ms;
  }


  // positions allowed by the given model
  public static byte[] getPositionsFor(byte modelType)
  {
    // Returns the shared row itself, so callers that write into the array change the table for
    // every label.
    return POSITIONS_BY_MODEL[modelType];
  }

  /**
   * Returns a Vector with all the allowed positions for the given model,
   * or only UNDEFINED if no model is given.
   */
  public static java.util.Vector getAllowedPositions(Byte modelType)
  {
    Vector v = new Vector(10);
    // A null model yields a single UNDEFINED entry instead of an empty list.
    byte[] bs = modelType!=null? getPositionsFor(modelType.byteValue()) : new byte[]{UNDEFINED};
    for(int i=0;i<bs.length;i++)
      v.add(new Byte(bs[i]));
    return v;
  }

  public boolean isBoundsDirty()
  {
    // Edge-opposite placement is reported dirty every time, so intersects and getBounds recompute
    // its layout on each call.
    if(modelType == Label.EDGE_OPPOSITE)
      return true;
    else
      return super.isBoundsDirty();
  }


  public void updateLayout()
  {
    NodeRealizer rn = owner;

    // Needs an owner: the model computes bounds in absolute coordinates for the current content
    // size and position, and the next line makes them owner-relative.
    OrientedRectangle r = getModel().computeBounds(new Size(getContentWidth(), getContentHeight()),
                          rn, getPosition());
    r.translate(-rn.getX(),-rn.getY());

    // Stores the layout relative to the owner so that moving the owner alone moves the label;
    // getLayoutBounds adds the owner's coordinates back.
    super.setLayout(r);
  }


  /**
   * Returns the node of the owner, or null if there is no owner.
   */
  public Node2 getOwnerLayer()
  {
    if(owner != null)
      return owner.getNode();
    else
      return null;
  }

  public NodeRealizer getOwner()
  {
    return owner;
  }

  public GraphView getCanvas()
  {
    // Assumes the node's graph is a GraphView; the cast fails for any other graph type.
    Node2 ol = getOwnerLayer();
    if(ol != null)
      return ((GraphView)ol.getGraph());
    else
      return null;
  }

  public void setOwner(NodeRealizer rn)
  {
    owner = rn;

    // A new owner can change owner-relative sizes and placement, so cached bounds are dropped.
    invalidateBounds();
  }


  public OrientedRectangle getLayoutBounds()
  {
    // Converts the owner-relative layout back to absolute coordinates at the owner's current x and
    // y.
    return getLayout().boundsAt(owner.getX(), owner.getY());
  }


  public void updateBounds()
  {
    // Passes the label's current bounds to the owner's graph view; nothing happens without an
    // owner or view.
    if(owner != null && owner.getGraphView() != null)
    {
      Box2 rct = getBounds();
      owner.getGraphView().paintInteractions
          (rct.getX(), rct.getY(), rct.getWidth(), rct.getHeight());
    }
  }

  /**
   * Tests whether the label's bounds intersect the given rectangle.
   */
  public boolean intersects(double x,double y,double width,double height)
  {
    // Text layout runs before the bounds update, because updateLayout reads the content width and
    // height that text layout sets.
    if(isLayoutDirty())
      layoutTextNow();

    if(isBoundsDirty())
      updateLayout();
    // Tests the oriented bounds against the axis-aligned box with zero tolerance.
    return OrientedRectangle.intersects(getLayoutBounds(), new Box2(x,y,width,height), 0.0);
  }

  /**
   * Fills the given rectangle with the label's bounds, or enlarges it
   * to contain them if its width is not negative.
   * @param bounds a Rectangle2D object to fill with the bounds.
   */
  public void getBounds(Rectangle2D bounds)
  {
    if(isLayoutDirty())
      layoutTextNow();

    if(isBoundsDirty())
      updateLayout();
    // A negative width marks the passed rectangle as empty, so it is overwritten instead of being
    // merged.
    if(bounds.getWidth()<0)
    {
      Box2 b = getBounds();
      bounds.setFrame(b.x,b.y,b.width,b.height);
    }
    else
    {
      Box2 b = getBounds();
      // Union of both boxes. Example: bounds (0,0,10,10) and label (5,5,20,2) give the diagonal
      // (0,0) to (25,10).
      bounds.setFrameFromDiagonal(Math.min(b.x,bounds.getX()),
                            Math.min(b.y,bounds.getY()),
                            Math.max(b.x+b.width,bounds.getX()+bounds.getWidth()),
                            Math.max(b.y+b.height,bounds.getY()+bounds.getHeight()));
    }
  }

  // serialization code -------------------------------------

  public void writeObject(ObjectOutputStream o)
        throws IOException
  {
    // Format tag 0x02 tells readObject that a font size follows the superclass data.
    o.writeByte(0x02);
    super.writeObject(o);
    o.writeDouble(getFontSize2());
  }

  public void readObject(ObjectInputStream i)
        throws IOException, ClassNotFoundException
  {
    // The leading byte selects the format: 0x00 has only superclass data, 0x01 adds font size and
    // a flags byte, 0x02 adds font size only. Any other byte throws CorruptDataException.
    switch(i.readByte()){
      case 0x00:
        super.readObject(i);
        break;

      case 0x01:
        super.readObject(i);
        setFontSize(i.readDouble());
        setFlags(i.readByte());
        break;

      case 0x02:
        super.readObject(i);
        setFontSize(i.readDouble());
        break;
      default:
        throw new CorruptDataException();
    }
  }

  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError, so a missing handler class
   * fails the static initializer as an error.
   */
  static Class classForName(String s)
  {
    try
    {
      return Class.forName(s);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // private classes -----------------------------------------------


 
  /**
   * Layout handler that lays out the text and grows the label to at least
   * the owner's size in the owner dependent layout modes.
   */
  static final class MaxLayout implements V._I
  {
    public void layout(V component, FontRenderContext context)
    {
      if(component instanceof Label)
      {
        Label label = (Label)component;
        // Text is laid out first so that x and y hold the text result before they are grown
        // against the owner.
        V.DefaultTextRenderer.INSTANCE.layout(label, context);
        label.boundsDirty = false;

        double w, h;
        w = label.x;
        h = label.y;
        // Grows only, never shrinks. Example: text width 30 with an owner width of 50 gives 50 in
        // the width mode, while an owner width of 20 keeps 30. Without an owner the text size
        // stays.
        switch(label.layoutMode)
        {
          case 4:
            break;
          case 3:
            {
              NodeRealizer rn = label.getOwner();
              if (rn == null)
                break;
              w = Math.max(w, rn.getWidth());
              h = Math.max(h, rn.getHeight());
              break;
            }
          case 1:
            {
              NodeRealizer rn = label.getOwner();
              if (rn == null)
                break;
              w = Math.max(w, rn.getWidth());
              break;
            }
          case 2:
            {
              NodeRealizer rn = label.getOwner();
              if (rn == null)
                break;
              h = Math.max(h, rn.getHeight());
              break;
            }
        }

        label.setLayoutOrigin(w, h);
      }
    }

    public boolean hitTest(V component, double worldX, double worldY)
    {
      // Hits are tested against the component's hit area at the given world point.
      return component.getHitArea().contains(worldX, worldY, true);
    }
  }

  /**
   * Layout handler that wraps the text and takes the owner's size
   * in the owner dependent layout modes.
   */
  static final class DefaultLayout implements V._I
  {
    public void layout(V component, FontRenderContext context)
    {
      if(component instanceof Label)
      {
        Label label = (Label)component;

        // Clears the dirty flag before layout, unlike MaxLayout, which clears it after its text
        // pass.
        label.boundsDirty = false;

        // The wrapping renderer gets the layout mode, so wrapping can depend on how the owner's
        // size will be applied below.
        V.WrappedTextRenderer.INSTANCE.layoutText(label, context, label.layoutMode);
        double w, h;
        w = label.x;
        h = label.y;
        // Unlike MaxLayout, the owner's size replaces the text size even when it is smaller.
        // Example: text width 30 with an owner width of 20 gives 20.
        switch(label.layoutMode)
        {
          case 4:
          {
            break;
          }
          case 2:
          {
            NodeRealizer rn = label.getOwner();
            if (rn == null)
            break;
            h = rn.getHeight();
            break;
          }
          case 1:
          {
            NodeRealizer rn = label.getOwner();
            if (rn == null)
            break;
            w = rn.getWidth();
            break;
          }
          case 3:
          {
            NodeRealizer rn = label.getOwner();
            if (rn == null)
            break;
            w = rn.getWidth();
            h = rn.getHeight();
            break;
          }
        }
        label.setLayoutOrigin(w, h);
      }
    }

    /**
     * Same hit rule as MaxLayout, so a "CroppingLabel" configuration changes layout and rendering
     * but not hit testing.
     */
    public boolean hitTest(V component, double worldX, double worldY)
    {
      return component.getHitArea().contains(worldX, worldY, true);
    }
  }
}
