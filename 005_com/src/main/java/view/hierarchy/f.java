/*
 * Node settings that keep a stored size, margins, padding, an auto-size flag and a size-to-content
 * flag, kept in step with a geometry object held by the base class. Setting bounds, padding or
 * margins asks that geometry to update the node, and getBounds does the same when the node is
 * marked dirty. While a geometry exists, getHandler returns an AutoResizeHandler that
 * NodeStateManager switches off and on. On re-enabling, the handler derives margins from how far
 * the current bounds extend past the geometry's preferred bounds. State is written and read behind
 * a leading format byte of 0.
 */
package view.hierarchy;

import c.geom.DoubleInsets;
import c.graph.Node2;
import c.io.InvalidFormatException;
import app.canvas.NodeFrame;
import app.canvas.NodeLayout;
import app.canvas.Settings;
import app.canvas.bn;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

public class f extends bn implements Resizable {
  /**
   * copyFrom sets this to false before copying and takes the source's value last.
   */
  private boolean autoSize = true;
  private boolean sizeToContent;
  /**
   * Set when bounds change while a geometry exists, and getBounds then asks the geometry to update
   * the node.
   */
  private boolean dirty;

  private double width = 100;
  private double height = 80;
  private double marginTop;
  private double marginBottom, marginLeft, marginRight;
  private double paddingTop = 15;
  private double paddingBottom = 15;
  private double paddingLeft = 15;
  private double paddingRight = 15;

  /**
   * Stops setBounds from re-entering while the geometry is updating this node.
   */
  private boolean updating;
  private AutoResizeHandler handler;

  public f() {
    setAutoSize(true);
  }

  public f(Settings another) {
    super(another);
    // The f-specific fields are copied only when the source is also an f.
    if (another instanceof f)
      copyFrom((bn) another);
  }

  protected void copyFrom(bn another) {
    setAutoSize(false);
    super.copyFrom(another);
    if (another instanceof f) {
      f that = (f) another;
      setMargins(that.getMargins());
      setPadding(that.getPadding());
      setWidth(that.getWidth());
      setHeight(that.getHeight());
      setSizeToContent(that.isSizeToContent());
      setAutoSize(that.isAutoSize());
    }
  }

  /**
   * Registers one DefaultGeometry and one GroupNodePainter, built over a shared NodeFrame, under
   * several lazily loaded class keys in the style registry's map, and returns that map.
   */
  public static Map createStyleMap() {
    Map styles = styleRegistry().getMap();
    final NodeFrame frame = new NodeFrame();
    GroupNodePainter painter = new GroupNodePainter(frame);
    DefaultGeometry geometry = new DefaultGeometry();
    styles.put(geometryClass == null ? (geometryClass = loadClass("c.j.a.f$a")) : geometryClass, geometry);
    styles.put(classF == null ? (classF = loadClass("c.j.bn$f")) : classF, geometry);
    styles.put(classK == null ? (classK = loadClass("c.j.bn$k")) : classK, geometry);
    styles.put(classN == null ? (classN = loadClass("c.j.bn$n")) : classN, painter);
    styles.put(classC == null ? (classC = loadClass("c.j.bn$c")) : classC, painter);
    styles.put(classE == null ? (classE = loadClass("c.j.bn$e")) : classE, painter);
    styles.put(classI == null ? (classI = loadClass("c.j.bn$i")) : classI, painter);
    return styles;
  }

  /**
   * The geometry may adjust this node before the base class stores r. The updating flag makes a
   * nested setBounds call from inside updateNode return at once without storing anything.
   */
  public void setBounds(Rectangle2D r) {
    if (updating) return;
    if (holder.geometry != null) {
      setDirty(true);
      try {
        updating = true;
        holder.geometry.updateNode(this);
      } finally {
        updating = false;
      }
    }
    super.setBounds(r);
  }

  public boolean isAutoSize() {
    return autoSize;
  }

  public void setAutoSize(boolean autoSize) {
    this.autoSize = autoSize;
  }

  public boolean isSizeToContent() {
    return sizeToContent;
  }

  public boolean isDirty() {
    return dirty;
  }

  public void setDirty(boolean upd) {
    dirty = upd;
  }

  public double getWidth() {
    return width;
  }

  public void setWidth(double w) {
    width = w;
  }

  public double getHeight() {
    return height;
  }

  public void setHeight(double h) {
    height = h;
  }

  public Settings copy(Settings another) {
    return new f(another);
  }

  /**
   * Switching on raises the stored width and height to at least the layout's size, then applies
   * them as bounds at the current position. For example, width 100 with a layout width of 140
   * becomes 140, while a stored height larger than the layout's stays as it is. Switching off
   * copies the current bounds size back into width and height. Either way the node is marked dirty
   * and invalidated, and setting the value it already has does nothing.
   */
  public void setSizeToContent(boolean value) {
    if (sizeToContent != value) {
      sizeToContent = value;
      if (value) {
        NodeLayout lm = getLayout();
        if (lm != null) {
          double newWidth = lm.getSize().getWidth();
          double newHeight = lm.getSize().getHeight();
          if (width < newWidth) width = newWidth;
          if (height < newHeight) height = newHeight;
        }
        super.setBounds(boundsX, boundsY, width, height);
        if (Link.enabled) {
          width = boundsWidth;
          height = boundsHeight;
        }
      } else {
        width = boundsWidth;
        height = boundsHeight;
      }
      setDirty(true);
      invalidate();
    }
  }

  /**
   * When the node is dirty and a geometry exists, the geometry updates the node before the base
   * bounds are returned.
   */
  public Rectangle2D.Double getBounds() {
    if (isDirty() && holder.geometry != null) {
      holder.geometry.updateNode(this);
      invalidate();
    }
    return super.getBounds();
  }

  /**
   * Builds a new object on each call, so changes made to it do not reach this node.
   */
  public DoubleInsets getMargins() {
    return new DoubleInsets(marginTop, marginLeft, marginBottom, marginRight);
  }

  public DoubleInsets getPadding() {
    return new DoubleInsets(paddingTop, paddingLeft, paddingBottom, paddingRight);
  }

  public static ModelListener createStrategy() {
    return new ModelListeners.Default();
  }

  /**
   * Creates one AutoResizeHandler on first use and reuses it while a geometry exists. Without a
   * geometry the cached handler is dropped and the base class handler is returned.
   */
  public Edge getHandler() {
    if (holder.geometry != null) {
      if (handler == null)
        handler = new AutoResizeHandler(this);
    } else {
      handler = null;
      return super.getHandler();
    }
    return handler;
  }

  public void setPadding(Insets pad) {
    setPadding(new DoubleInsets(pad));
  }


  /**
   * Padding is copied field by field, and then the geometry, if there is one, refreshes the node.
   */
  public void setPadding(DoubleInsets padding) {
    paddingBottom = padding.bottom;
    paddingTop = padding.top;
    paddingLeft = padding.left;
    paddingRight = padding.right;
    if (holder.geometry != null)
      holder.geometry.updateNode(this);
  }

  public void setMargins(Insets margin) {
    setMargins(new DoubleInsets(margin));
  }

  public void setMargins(DoubleInsets margins) {
    marginTop = margins.top;
    marginBottom = margins.bottom;
    marginRight = margins.right;
    marginLeft = margins.left;
    if (holder.geometry != null)
      holder.geometry.updateNode(this);
  }

  /**
   * Accepts only format byte 0 and reads fields in the order writeState writes them. Any other
   * byte raises InvalidFormatException.
   */
  public void readState(ObjectInputStream s) throws IOException, ClassNotFoundException {
    switch (s.readByte()) {
      case 0:
        super.readState(s);
        autoSize = s.readBoolean();
        height = s.readDouble();
        width = s.readDouble();
        marginBottom = s.readDouble();
        marginLeft = s.readDouble();
        marginTop = s.readDouble();
        marginRight = s.readDouble();
        paddingBottom = s.readDouble();
        paddingLeft = s.readDouble();
        paddingTop = s.readDouble();
        paddingRight = s.readDouble();
        sizeToContent = s.readBoolean();
        if (!Link.enabled) return;
        break;
      default:
        break;
    }
    throw new InvalidFormatException();
  }

  /**
   * Must stay in step with readState: the same format byte, then the base state, then these fields
   * in exactly this order.
   */
  public void writeState(ObjectOutputStream s) throws IOException {
    s.writeByte(0);
    super.writeState(s);
    s.writeBoolean(autoSize);
    s.writeDouble(height);
    s.writeDouble(width);
    s.writeDouble(marginBottom);
    s.writeDouble(marginLeft);
    s.writeDouble(marginTop);
    s.writeDouble(marginRight);
    s.writeDouble(paddingBottom);
    s.writeDouble(paddingLeft);
    s.writeDouble(paddingTop);
    s.writeDouble(paddingRight);
    s.writeBoolean(sizeToContent);
  }

  /**
   * Turns a missing class into a NoClassDefFoundError, so the lazy class lookups in createStyleMap
   * need no checked exception.
   */
  static Class loadClass(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException x) {
      throw new NoClassDefFoundError(x.getMessage());
    }
  }

  public interface a {
    Rectangle2D getBounds(Settings config);

    DoubleInsets getInsets(Settings config);

    void updateNode(Settings config);
  }

  static Class geometryClass;
  static Class classF;
  static Class classK;
  static Class classN;
  static Class classC;
  static Class classE;
  static Class classI;

  static final class AutoResizeHandler implements Edge {

    final f owner;

    public AutoResizeHandler(f r) {
      this.owner = r;
    }

    /**
     * update(false), or update(true) while auto-size is already on, only stores the flag.
     * Otherwise, unless the node sizes to content or has no active layout state, each margin
     * becomes how far the current bounds extend past the preferred bounds on that side, or 0. For
     * example, bounds at x 0 with width 120 against preferred bounds at x 10 with width 100 give a
     * left margin of 10 and a right margin of 10. Auto-size is then set and the geometry updates
     * the node.
     */
    public void update(boolean b) {
      boolean isLink = Link.enabled;
      if (owner.autoSize || !b) {
        owner.autoSize = b;
        if (isLink) return;
        return;
      }
      if (owner.isSizeToContent() || isLayoutFree()) {
        owner.autoSize = b;
        if (isLink) return;
        return;
      }
      a info = owner.holder.geometry;
      Rectangle2D preferredBounds = info.getBounds(owner);
      double pr = preferredBounds.getX() + preferredBounds.getWidth();
      double pb = preferredBounds.getY() + preferredBounds.getHeight();
      owner.marginRight = owner.boundsX + owner.boundsWidth > pr ? owner.boundsX + owner.boundsWidth - pr : 0;
      owner.marginTop = owner.boundsY < preferredBounds.getY() ? preferredBounds.getY() - owner.boundsY : 0;
      owner.marginBottom = owner.boundsY + owner.boundsHeight > pb ? owner.boundsY + owner.boundsHeight - pb : 0;
      owner.marginLeft = owner.boundsX < preferredBounds.getX() ? preferredBounds.getX() - owner.boundsX : 0;
      owner.autoSize = b;
      info.updateNode(owner);
    }

    /**
     * NodeStateManager only toggles and snapshots handlers for which this returns true.
     */
    public boolean canResize() {
      return owner.isAutoSize() && !owner.isSizeToContent();
    }

    /**
     * Without a geometry, sets the node's bounds to an empty rectangle of width and height -1 and
     * returns it.
     */
    public Rectangle2D getBounds() {
      a info = owner.holder.geometry;
      if (info != null)
        return info.getBounds(owner);
      else {
        Rectangle2D result = new Rectangle2D.Double(0, 0, -1, -1);
        owner.setBounds(result);
        return result;
      }
    }

    public void setMargins(DoubleInsets margins) {
      owner.setMargins(margins);
    }

    public DoubleInsets getMargins() {
      a info = owner.holder.geometry;
      if (info != null)
        return info.getInsets(owner);
      else
        return new DoubleInsets(0, 0, 0, 0);
    }

    /**
     * A node counts as layout-free when it is detached, when its graph data has no Link, or when
     * its Link state is not active. In that case update(true) skips recomputing the margins.
     */
    private boolean isLayoutFree() {
      Node2 node = owner.getNode();
      if (node == null) return true;
      Link helper = findLayoutState();
      return helper == null || !helper.stateOf(node).isActive();
    }

    private Link findLayoutState() {
      Node2 node = owner.getNode();
      if (node == null) return null;
      return Link.linkOf(node.getData());
    }
  }
}
