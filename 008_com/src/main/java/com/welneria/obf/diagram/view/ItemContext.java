/*
 * Holds the state of one text item in a diagram: text, font, colours, icon, insets, alignments,
 * rotation and a measured size kept in the x and y fields. Painting, text layout, hit testing,
 * bounds and user data are handed to a RendererSet looked up by name in a RendererRegistry. Most
 * setters only mark layoutDirty or boundsDirty. Getters such as getContentWidth and getLayout then
 * rerun layout lazily, and the default LayoutHandler measures the text and stores the size through
 * setLocation. DefaultTextRenderer splits text at newlines into TextLine records or renders HTML
 * through a shared JLabel, while WrappedTextRenderer wraps with LineBreakMeasurer and ends with an
 * ellipsis when height runs out. writeObject writes format 11 and readObject accepts formats 0 to
 * 11.
 */
package com.welneria.obf.diagram.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicHTML;

import com.welneria.obf.diagram.geom.Box2;
import com.welneria.obf.diagram.geom.Label;
import com.welneria.obf.diagram.geom.Point2;
import com.welneria.obf.diagram.util.CorruptDataException;

/**
 * Base for diagram text items. Subclasses decide how updateLayout and updateBounds rebuild the
 * bounds label, and how a configuration name is resolved.
 */
public abstract class ItemContext {

  // alignment values
  public static final byte NONE = (byte) 0x00;

  public static final byte LEFT = (byte) 0x01;

  public static final byte ALIGN_LEFT = LEFT;

  public static final byte CENTER = (byte) 0x02;

  public static final byte RIGHT = (byte) 0x02;

  public static final byte TOP = (byte) 0x04;

  public static final byte BOTTOM = (byte) 0x08;

  public static final byte LEADING = (byte) 0x10;

  public static final byte TRAILING = (byte) 0x20;

  public static final byte JUSTIFY = (byte) 0x40;

  /**
   * Compared with CENTER, LEADING, TRAILING, JUSTIFY and BOTTOM by the default renderer to place
   * the icon beside, above or below the text.
   */
  byte horizontalAlign = CENTER;

  /**
   * iconPosition tests this against CENTER and LEFT, and textPosition tests it against CENTER and
   * TOP.
   */
  byte verticalAlign = TOP;

  /**
   * Pixels between icon and text, added only when the measured text is not empty (width and height
   * both zero counts as empty).
   */
  byte iconGap = (byte) 4;

  /**
   * When true, the default renderer draws a line under each text line and the wrapped renderer
   * adds the UNDERLINE text attribute; it is copied and serialized like the other settings.
   */
  boolean layoutSuspended;

  /**
   * The bounds.
   */
  protected Label bounds;

  /**
   * Width of the axis-aligned box around the x-by-y rectangle after rotation; written by
   * setLocation and overwritten by updateContentSize.
   */
  protected double contentWidth;

  protected double contentHeight;

  /**
   * Measured width: the default layoutText stores it here through setLocation, and the renderers
   * read it back as the available width.
   */
  protected double x;

  /**
   * Measured height, filled and read the same way as x.
   */
  protected double y;

  /**
   * The rendered text.
   */
  String text;

  /**
   * When false, computeLayoutBounds skips measuring and returns an empty label at the insets.
   */
  boolean enabled = true;

  Color background;

  Color borderColor;

  /**
   * The font.
   */
  Font font;

  /**
   * Line alignment inside the available width: 0 left, 1 centered, 2 right; the constructor starts
   * at 1 and any other value is drawn left-aligned.
   */
  byte textAlign;

  /**
   * Only stored, copied and serialized here; changing it invalidates bounds but not text layout.
   */
  protected byte layoutPosition;

  protected byte layoutMode;

  /**
   * True while the text must be measured again; layoutText clears it before delegating.
   */
  protected boolean layoutDirty;

  /**
   * While true, getLayout calls updateLayout before returning bounds.
   */
  protected boolean boundsDirty;

  /**
   * Filled by DefaultTextRenderer.layoutText: a single TextLine for one line, an ArrayList of
   * TextLine for any other count, or null for HTML text.
   */
  Object layoutData;

  /**
   * Opaque payload that is copied and serialized only through the configuration's UserDataHandler;
   * without one it is dropped.
   */
  Object userData;

  Icon icon;

  /**
   * A null value makes every renderer fall back to DEFAULT_INSETS.
   */
  Insets insets;

  /**
   * Handler bundle behind draw, containsPoint, layoutText, bounds and user data; it starts as
   * getDefaultConfiguration().
   */
  RendererSet configuration;

  /**
   * Degrees, normalized into 0 up to but not including 360 by setRotation; readObject assigns the
   * stored value without normalizing.
   */
  float rotation;

  Color foreground;

  /**
   * layoutText compares this for equality with FIXED_SIZE only, so other bits combined with
   * FIXED_SIZE do not select the fixed path.
   */
  byte flags = 0;

  public static final byte AUTO = 0;

  /**
   * When flags equals this value, layoutText keeps the current x and y as the size instead of
   * measuring text and icon.
   */
  public static final byte FIXED_SIZE = 0x04;

  boolean selected;

  /**
   * Shared by every item for layoutTextNow and by WrappedTextRenderer.computeLayoutBounds. It
   * starts with an identity transform and no antialiasing or fractional metrics.
   */
  private static FontRenderContext fontRenderContext = new FontRenderContext(new AffineTransform(), false, false);

  /**
   * Global switch: when false, strings that BasicHTML recognizes as HTML are measured and painted
   * as plain text.
   */
  static boolean htmlEnabled = true;

  public Object getUserData() {
    return userData;
  }

  public void setUserData(Object aData) {
    this.userData = aData;
  }

  public double getX() {
    return x;
  }

  /**
   * Stores the width without recomputing contentWidth; it only marks layout and bounds dirty.
   */
  public void setX(double anX) {
    this.x = anX;
    invalidate();
  }

  /**
   * Builds the item's placed outline: the layout bounds resized through withSize, its up vector
   * turned by rotation degrees, then recentred on the layout bounds' centre.
   */
  public Label getTransformedBounds() {
    Label layoutBounds = getLayoutBounds();

    // The rotation below acts on this label's up vector, so withSize must hand back a label that
    // can be changed without altering layoutBounds.
    Label result = layoutBounds.withSize(x, y);

    float rotation = this.rotation;
    if (rotation != 0) {
      double rot = Math.toRadians(rotation);
      double sin = Math.sin(rot);
      double cos = Math.cos(rot);

      // Standard 2D rotation of the up vector. For example, rotation 90 gives cos 0 and sin 1, so
      // an up vector of (0, -1) becomes (1, 0).
      double tempX = result.getUpX() * cos - result.getUpY() * sin;
      double tempY = result.getUpX() * sin + result.getUpY() * cos;

      result.setUpVector(tempX, tempY);
    }

    // Recentring after the resize and rotation makes the result share the layout bounds' centre
    // whatever its new size or orientation.
    Point2 center = layoutBounds.getCenter();
    double centerX = center.getX();
    double centerY = center.getY();
    result.setCenter(centerX, centerY);
    return result;
  }

  public boolean isSelected() {
    return selected;
  }

  /**
   * Only a real change runs the hook and notifies the configuration listener. The default
   * configuration has no listener, so nothing is notified there.
   */
  public void setSelected(boolean selected) {
    if (selected != this.selected) {
      this.selected = selected;
      onSelectionChanged();
      if (configuration.listener != null)
        configuration.listener.configurationChanged(this);
    }
  }

  /**
   * Hook for subclasses; it runs before the configuration listener is told.
   */
  void onSelectionChanged() {
  }

  public double getY() {
    return y;
  }

  /**
   * Like setX: stores the height and marks everything dirty without recomputing contentHeight.
   */
  public void setY(double y) {
    this.y = y;
    invalidate();
  }

  /**
   * Sets x and y and recomputes the content size from them, taking the rotation into account.
   * 
   * @param x the new x value
   * @param y the new y value
   */
  public void setLocation(double x, double y) {
    // The corners are symmetric about the origin, so the maxima are never below 0 and the minima
    // never above 0, and starting at 0 does not change the result.
    double minX = 0.0;
    double minY = 0.0;
    double maxX = 0.0;
    double maxY = 0.0;

    this.x = x;
    this.y = y;

    // Unrotated, the content box is just the x-by-y size.
    if (rotation == 0) {
      contentWidth = this.x;
      contentHeight = this.y;
    } else {
      // Rotates the four corners of an x-by-y rectangle centred on the origin and keeps their
      // extent. For example, x 100 and y 20 at 90 degrees give corners such as (10, -50) and (-10,
      // 50), so the content becomes 20 by 100.
      Point2D.Double p = new Point2D.Double();
      AffineTransform rotateTransform = AffineTransform.getRotateInstance(Math.toRadians(rotation));

      // top-left
      p.x = -0.5 * x;
      p.y = -0.5 * y;
      rotateTransform.transform(p, p);
      maxX = Math.max(maxX, p.x);
      maxY = Math.max(maxY, p.y);
      minX = Math.min(minX, p.x);
      minY = Math.min(minY, p.y);

      // bottom-right
      p.x = 0.5 * x;
      p.y = 0.5 * y;
      rotateTransform.transform(p, p);
      maxX = Math.max(maxX, p.x);
      maxY = Math.max(maxY, p.y);
      minX = Math.min(minX, p.x);
      minY = Math.min(minY, p.y);

      // bottom-left
      p.x = -0.5 * x;
      p.y = 0.5 * y;
      rotateTransform.transform(p, p);
      maxX = Math.max(maxX, p.x);
      maxY = Math.max(maxY, p.y);
      minX = Math.min(minX, p.x);
      minY = Math.min(minY, p.y);

      // top-right
      p.x = 0.5 * x;
      p.y = -0.5 * y;
      rotateTransform.transform(p, p);
      maxX = Math.max(maxX, p.x);
      maxY = Math.max(maxY, p.y);
      minX = Math.min(minX, p.x);
      minY = Math.min(minY, p.y);

      contentWidth = maxX - minX;
      contentHeight = maxY - minY;
      // When NodeRealizer.flagged is set, the rotated extent is replaced by x and y as in the
      // unrotated case.
      if (NodeRealizer.flagged) {
        contentWidth = this.x;
        contentHeight = this.y;
      }
    }
    // Only bounds are invalidated, so layoutText can call this without marking layout dirty again.
    boundsDirty = true;
  }

  /**
   * The text field is not set here, so getText and toString return null until setText is called.
   */
  protected ItemContext() {
    this.bounds = new Label(0, 0, 0, 0, 0, -1);
    this.font = DEFAULT_FONT;
    this.textAlign = 1;
    this.foreground = Color.black;
    this.layoutDirty = true;
    this.boundsDirty = true;
    // getDefaultConfiguration is overridable and runs before subclass field initializers, so an
    // override must not depend on subclass fields.
    configuration = getDefaultConfiguration();
  }

  RendererSet getDefaultConfiguration() {
    return DEFAULT_CONFIGURATION;
  }

  public void draw(Graphics2D graphics) {
    configuration.renderer.draw(this, graphics);
  }

  protected void paintText(Graphics2D graphics, double x, double y, double width, double height) {
    configuration.renderer.paintText(this, graphics, x, y, width, height);
  }

  public boolean containsPoint(double x, double y) {
    return configuration.layout.containsPoint(this, x, y);
  }

  protected void paintIcon(Graphics2D graphics, double x, double y, double width, double height) {
    configuration.renderer.paintIcon(this, graphics, x, y, width, height);
  }

  /**
   * Text is painted first, so anything paintIcon draws lands on top of it.
   */
  protected void paintContent(Graphics2D graphics, double x, double y, double width, double height) {
    paintText(graphics, x, y, width, height);
    paintIcon(graphics, x, y, width, height);
  }

  /**
   * Painting strategy. The raw bounds methods return labels in the item's own frame, and transform
   * later maps them into its placed, rotated frame.
   */
  public interface Renderer {

    void draw(ItemContext v, Graphics2D graphics);

    void paintIcon(ItemContext v, Graphics2D graphics, double x, double y, double width,
        double height);

    void paintText(ItemContext v, Graphics2D graphics, double x, double y, double width, double height);

    Label getLayoutBoundsRaw(ItemContext v);

    Label getTextBoundsRaw(ItemContext v);
  }

  /**
   * Measures text for an item; the default implementation stores the resulting size through
   * setLocation.
   */
  public interface LayoutHandler {

    void layoutText(ItemContext v, FontRenderContext fontRenderContext);

    boolean containsPoint(ItemContext v, double x, double y);
  }

  /**
   * Grows the given rectangle to include the item; when present it replaces the text-bounds union
   * in getBounds.
   */
  public interface BoundsHandler {

    void getBounds(ItemContext v, Rectangle2D aRectangle);
  }

  /**
   * readUserData must consume exactly what writeUserData wrote, because readConfiguration's caller
   * reads layoutSuspended straight after it.
   */
  public interface UserDataHandler {

    void writeUserData(ItemContext v, Object aNodeContent, ObjectOutputStream oos) throws IOException;

    Object readUserData(ItemContext v, ObjectInputStream ois) throws IOException;

    Object copyUserData(ItemContext v, Object aNodeContent, ItemContext c);
  }

  /**
   * Told by setSelected whenever the selection state actually changes.
   */
  public interface ConfigurationListener {

    public void configurationChanged(ItemContext context);
  }

  /**
   * Immutable bundle of handlers plus the name it was registered under; items share instances by
   * reference.
   */
  static final class RendererSet {

    final Renderer renderer;

    final String name;

    final LayoutHandler layout;

    final BoundsHandler bounds;

    final UserDataHandler userData;

    final ConfigurationListener listener;

    /**
     * Renderer and layout come from the defaults merged with nameToMap, with nameToMap winning.
     * Bounds, user data and listener come from nameToMap alone, so a map holding only a Renderer
     * gets the default layout but null bounds, user data and listener handlers.
     */
    public RendererSet(Map nameToMap, Map defaultMap, String description) {
      HashMap nodeMapping = new HashMap();
      nodeMapping.putAll(defaultMap);
      nodeMapping.putAll(nameToMap);

      renderer = (Renderer) nodeMapping.get(Renderer.class);
      layout = (LayoutHandler) nodeMapping.get(LayoutHandler.class);
      bounds = (BoundsHandler) nameToMap.get(BoundsHandler.class);
      userData = (UserDataHandler) nameToMap.get(UserDataHandler.class);
      listener = (ConfigurationListener) nameToMap.get(ConfigurationListener.class);
      name = description;
    }
  }

  /**
   * Name-to-RendererSet table built from one defaults map; items are switched between its entries
   * with setConfiguration.
   */
  public static final class RendererRegistry {

    private final Map defaults;

    Map configurations = new HashMap();

    /**
     * Read-only view of the keys, so it follows later register and unregister calls without being
     * rebuilt.
     */
    Set names = Collections.unmodifiableSet(configurations.keySet());

    RendererRegistry(Map defaults) {
      this.defaults = defaults;
    }

    /**
     * Returns a new HashMap, so callers can add entries and pass it to register without changing
     * the registry's defaults.
     */
    public Map copyDefaults() {
      Map map = new HashMap();
      map.putAll(defaults);
      return map;
    }

    /**
     * Registering an existing description replaces its set, but items already holding the old
     * RendererSet keep it until setConfiguration is called again.
     */
    public void register(String description, Map nodeMapping) {
      if (description == null)
        throw new NullPointerException("description");
      RendererSet cfg = new RendererSet(nodeMapping, defaults, description);
      configurations.put(description, cfg);
    }

    /**
     * A null name restores the item's default set, and a known name installs that set; both
     * invalidate bounds and layout. A name that is not registered throws IllegalArgumentException.
     */
    public void setConfiguration(ItemContext yNodeLabel, String rendererDescription) {
      boolean flagged = NodeRealizer.flagged;
      // When NodeRealizer.flagged is set, this early return is skipped and the lookup below runs
      // with a null key.
      if (rendererDescription == null) {
        yNodeLabel.configuration = yNodeLabel.getDefaultConfiguration();
        if (!flagged) {
          yNodeLabel.invalidateBounds();
          yNodeLabel.invalidate();
          return;
        }
      }
      RendererSet set = (RendererSet) configurations.get(rendererDescription);
      if (set != null) {
        // Reapplying the set the item already has still invalidates, which forces a fresh layout.
        if (yNodeLabel.configuration == set) {
          yNodeLabel.invalidateBounds();
          yNodeLabel.invalidate();
          return;
        }
        yNodeLabel.configuration = set;
        if (!flagged) {
          yNodeLabel.invalidateBounds();
          yNodeLabel.invalidate();
          return;
        }
      }
      // Also reached when NodeRealizer.flagged is set after a successful assignment.
      throw new IllegalArgumentException("Unregistered configuration: " + rendererDescription);
    }

    public Set getNames() {
      return names;
    }

    /**
     * Items already using the set keep it, but later setConfiguration calls with this name throw.
     */
    public void unregister(String desc) {
      configurations.remove(desc);
    }

    /**
     * Returns the handler stored for that interface class, or null for an unknown name or class; a
     * registered set may itself hold null for bounds, user data or listener.
     */
    public Object getRenderer(String desc, Class customTagInstance) {
      RendererSet set = (RendererSet) configurations.get(desc);
      if (set != null) {
        if (customTagInstance == LayoutHandler.class)
          return set.layout;
        if (customTagInstance == Renderer.class)
          return set.renderer;
        if (customTagInstance == UserDataHandler.class)
          return set.userData;
        if (customTagInstance == BoundsHandler.class)
          return set.bounds;
        if (customTagInstance == ConfigurationListener.class)
          return set.listener;
      }
      return null;
    }
  }

  /**
   * Changes rendering for all items at once, and existing layouts are not marked dirty.
   */
  public static void setHtmlEnabled(boolean htmlEnabled) {
    ItemContext.htmlEnabled = htmlEnabled;
  }

  /**
   * True only for a selected item whose graphics pass RenderHints.isEnabled.
   */
  static boolean canPaint(ItemContext v, Graphics2D gc) {
    return v.isSelected() && RenderHints.isEnabled(gc);
  }

  public boolean isLayoutDirty() {
    return layoutDirty;
  }

  public boolean isBoundsDirty() {
    return boundsDirty;
  }

  /**
   * Marks both text layout and bounds stale; most setters that affect size call this.
   */
  public void invalidate() {
    layoutDirty = true;
    boundsDirty = true;
  }

  public final void setLayoutDirty(boolean dirty) {
    layoutDirty = dirty;
  }

  public void invalidateBounds() {
    boundsDirty = true;
  }

  public final void setBoundsDirty(boolean dr) {
    boundsDirty = dr;
  }

  public abstract void updateLayout();

  /**
   * Uses the shared static FontRenderContext, so setFractionalMetrics affects every later call.
   */
  public void layoutTextNow() {
    layoutText(getFontRenderContextValue());
  }

  /**
   * layoutDirty is cleared before delegating, so a handler that calls getContentWidth or
   * getContentHeight does not start layout again.
   */
  public void layoutText(FontRenderContext frc) {
    layoutDirty = false;
    configuration.layout.layoutText(this, frc);
  }

  /**
   * Axis-aligned box around the layout bounds label.
   */
  public final Box2 getTextBounds() {
    return getLayoutBounds().getBoundingBox();
  }

  public abstract Label getLayoutBounds();

  public abstract void updateBounds();

  public void setVerticalAlign(byte align) {
    verticalAlign = align;
    invalidate();
  }

  public byte getVerticalAlign() {
    return verticalAlign;
  }

  public void setHorizontalAlign(byte ialign) {
    horizontalAlign = ialign;
    invalidate();
  }

  public byte getHorizontalAlign() {
    return horizontalAlign;
  }

  public void setIconGap(byte alignment) {
    iconGap = alignment;
    invalidate();
  }

  public byte getIconGap() {
    return iconGap;
  }

  /**
   * Does not mark the item dirty, although both renderers read this flag while painting or
   * measuring.
   */
  public void setLayoutSuspended(boolean lThrough) {
    layoutSuspended = lThrough;
  }

  public boolean isLayoutSuspended() {
    return layoutSuspended;
  }

  /**
   * Normalizes into 0 up to but not including 360: -30 becomes 330 and 725 becomes 5. Equal values
   * skip invalidation, and the result is narrowed to float.
   */
  public void setRotation(double rot) {
    rot = rot % 360;
    while (rot < 0)
      rot += 360;
    if (rot != rotation) {
      this.rotation = (float) rot;
      invalidate();
    }
  }

  public double getRotation() {
    return rotation;
  }

  /**
   * The Insets object is kept as given, so changing its fields later does not mark the item dirty.
   */
  public void setInsets(Insets insets) {
    this.insets = insets;
    invalidate();
  }

  public Insets getInsets() {
    return insets;
  }

  /**
   * True when the os.name system property starts with "mac" in any case; readFont uses it.
   */
  final static boolean macOs;

  static {
    // create default configuration
    Map defaultMap = new HashMap();
    // One shared DefaultTextRenderer serves as layout handler, renderer and bounds handler.
    defaultMap.put(LayoutHandler.class, DefaultTextRenderer.INSTANCE);
    defaultMap.put(Renderer.class, DefaultTextRenderer.INSTANCE);
    defaultMap.put(BoundsHandler.class, DefaultTextRenderer.INSTANCE);
    defaultMap.put(UserDataHandler.class, new DefaultUserDataHandler((byte) 0));
    // The same map is passed as both arguments, so the default set gets all four handlers and a
    // null listener.
    DEFAULT_CONFIGURATION = new RendererSet(defaultMap, defaultMap, "default");

    // Any exception, such as a missing property or a denied property read, leaves the value false.
    boolean isMacOs = false;
    try {
      isMacOs = System.getProperty("os.name").toLowerCase().startsWith("mac");
    } catch (Exception exc) {
    }
    macOs = isMacOs;
  }

  public void setIcon(Icon icon) {
    this.icon = icon;
    invalidate();
  }

  public Icon getIcon() {
    return icon;
  }

  /**
   * Colour changes leave the layout flags untouched; the background and border colour setters
   * below do the same.
   */
  public void setForeground(Color forceGround) {
    this.foreground = forceGround;
  }

  public Color getForeground() {
    return foreground;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public byte getLayoutMode() {
    return layoutMode;
  }

  /**
   * Invalidates bounds only; text layout stays valid.
   */
  public void setLayoutMode(byte mode) {
    layoutMode = mode;
    invalidateBounds();
  }

  public byte getLayoutPosition() {
    return layoutPosition;
  }

  public void setLayoutPosition(byte pos) {
    layoutPosition = pos;
    invalidateBounds();
  }

  public void setBackground(Color newBg) {
    this.background = newBg;
  }

  public Color getBackground() {
    return background;
  }

  public void setBorderColor(Color newBorderColor) {
    this.borderColor = newBorderColor;
  }

  public Color getBorderColor() {
    return borderColor;
  }

  /**
   * Null becomes the empty string and always invalidates. Equal non-null text returns early
   * without invalidating.
   */
  public void setText(String text) {
    if (text == null) {
      this.text = "";
    } else {
      if (text.equals(this.text)) {
        return;
      }
      this.text = text;
    }

    invalidate();
  }

  public String getText() {
    return text;
  }

  /**
   * boundsDirty copies layoutDirty, so a label stored while text layout is still pending stays
   * marked stale.
   */
  public void setLayout(Label bbox) {
    bounds = bbox;
    boundsDirty = layoutDirty;
  }

  /**
   * Runs updateLayout first if bounds are stale, then returns the stored label itself rather than
   * a copy.
   */
  public Label getLayout() {
    if (boundsDirty)
      updateLayout();
    return bounds;
  }

  public double getLayoutWidth() {
    return getLayout().getBoundingBox().getX();
  }

  public double getLayoutHeight() {
    return getLayout().getBoundingBox().getY();
  }

  /**
   * Reads the current bounds directly, without running updateLayout first, to keep the other
   * coordinate.
   */
  public void setLayoutX(double x) {
    setLayoutLocation(x, bounds.getBoundingBox().getY());
  }

  public void setLayoutY(double y) {
    setLayoutLocation(bounds.getBoundingBox().getX(), y);
  }

  public void setLayoutLocation(double x, double y) {
    applyLayout(x, y);
  }

  /**
   * Builds the label from the current content size. For example, position (10, 20) with
   * contentHeight 15 gives Label(10, 35, contentWidth, 15).
   */
  void applyLayout(double x, double y) {
    setLayout(new Label(x, y + contentHeight, contentWidth, contentHeight));
  }

  public Point2 getTextMetrics() {
    return getTextBounds().getLocation();
  }

  /**
   * Sets the text alignment.
   * 
   * @param align the new text alignment
   */
  public void setTextAlign(byte align) {
    // Only bounds are invalidated, because the default layoutText does not use textAlign when
    // measuring.
    textAlign = align;
    invalidateBounds();
  }

  /**
   * Retrieves the text alignment.
   * 
   * @return the text alignment
   */
  public byte getTextAlign() {
    return textAlign;
  }

  /**
   * Maps the renderer's raw layout bounds into the placed frame and returns the location of their
   * bounding box.
   */
  public Point2 getLayoutOutline() {
    return getTransformedTextBounds(this.getLayoutBoundsRaw());
  }

  public Label getLayoutBoundsRaw() {
    return configuration.renderer.getLayoutBoundsRaw(this);
  }

  public Point2 getTextOutline() {
    return getTransformedTextBounds(this.getTextBoundsRaw());
  }

  public Label getTextBoundsRaw() {
    return configuration.renderer.getTextBoundsRaw(this);
  }

  /**
   * Maps a label from the item's own frame into the frame of getTransformedBounds, using that
   * frame's up vector (ux, uy) to rotate the label's anchor offset and up vector.
   */
  public Label transform(Label bounds) {

    Label transformedBounds = getTransformedBounds();

    double tempRotateCos = transformedBounds.getUpX();
    double tempRotateSin = transformedBounds.getUpY();
    double tempScaleCos = bounds.getAnchorX();
    double tempScaleSin = bounds.getAnchorY();
    double positionX = bounds.getUpX();
    double positionY = bounds.getUpY();
    // For an unrotated frame with up vector (0, -1), this reduces to adding the label's anchor to
    // the frame's anchor and keeping its up vector unchanged.
    return new Label(transformedBounds.getAnchorX() - tempRotateSin * tempScaleCos - tempRotateCos * tempScaleSin, transformedBounds.getAnchorY()
        + tempRotateCos * tempScaleCos - tempRotateSin * tempScaleSin, bounds.getWidth(), bounds.getHeight(), -tempRotateSin * positionX - tempRotateCos
        * positionY, tempRotateCos * positionX - tempRotateSin * positionY);
  }

  private Point2 getTransformedTextBounds(Label bounds) {
    return transform(bounds).getBoundingBox().getLocation();
  }

  /**
   * Checks the text bounds of this ItemContext for intersection with the given rectangle.
   * 
   * @return <code>true</code> if the text bounds and the rectangle overlap.
   */
  public boolean intersects(double x0, double y0, double width0, double height0) {
    // Edges are inclusive, so boxes that only touch count as intersecting; a box from x 0 to 10
    // meets a rectangle starting at x0 10.
    Box2 r0 = getTextBounds();
    return (r0.x + r0.width) >= x0 && r0.x <= x0 + width0 && (r0.y + r0.height) >= y0
        && r0.y <= y0 + height0;
  }

  /**
   * A configured BoundsHandler handles the rectangle alone. Otherwise the text bounds are merged
   * into it.
   */
  public void getBounds(Rectangle2D aRectangle) {
    boolean flagged = NodeRealizer.flagged;

    if (configuration.bounds != null) {
      configuration.bounds.getBounds(this, aRectangle);
      if (!flagged)
        return;
    }

    Box2 textBounds = getTextBounds();

    // A negative width or height marks the rectangle as empty, so it is replaced by the text
    // bounds instead of merged.
    if ((aRectangle.getWidth() < 0.0) || (aRectangle.getHeight() < 0.0)) {
      aRectangle.setRect(textBounds.x, textBounds.y, textBounds.width,
          textBounds.height);
      if (!flagged)
        return;
    }

    // Union of both boxes. For example, (0, 0, 5, 5) and text bounds (3, 3, 10, 10) give the frame
    // from (0, 0) to (13, 13).
    aRectangle.setFrameFromDiagonal(
        Math.min(textBounds.x, aRectangle.getX()),
        Math.min(textBounds.y, aRectangle.getY()),
        Math.max(
            textBounds.x + textBounds.width,
            aRectangle.getX() + aRectangle.getWidth()),
        Math.max(
            textBounds.y + textBounds.height,
            aRectangle.getY() + aRectangle.getHeight()));
  }

  public abstract void setUserDataHandler(Object newDataHandler);

  public abstract Object createParameter(Label newBounds);

  /**
   * Runs any pending text layout first, so the sizes passed in are what remains afterwards rather
   * than the measured ones.
   */
  void updateContentSize(double cw, double ch) {
    if (layoutDirty) {
      layoutDirty = false;
      layoutTextNow();
      if (NodeRealizer.flagged)
        this.layoutDirty = false;
    } else
      layoutDirty = false;
    this.contentWidth = cw;
    this.contentHeight = ch;
  }

  /**
   * Lays out on demand, so the value is current even if no explicit layout pass ran;
   * getContentHeight below does the same.
   */
  public double getContentWidth() {
    if (isLayoutDirty())
      layoutTextNow();
    return contentWidth;
  }

  public double getContentHeight() {
    if (isLayoutDirty())
      layoutTextNow();
    return contentHeight;
  }

  /**
   * Returns the raw text, which is null if setText was never called.
   */
  public String toString() {
    return text;
  }

  public Font getFont() {
    return font;
  }

  /**
   * A null font throws NullPointerException at the equals call, and an equal font returns without
   * invalidating.
   */
  public void setFont(Font font) {
    if (!font.equals(this.font)) {
      this.font = font;
      invalidate();
    }
  }

  public String getFontName() {
    return this.font.getName();
  }

  /**
   * Keeps the style and the integer point size; a fractional size such as 11.5 comes back as the
   * int getSize value.
   */
  public void setFontName(String text) {
    setFont(new Font(text, font.getStyle(), font.getSize()));
  }

  public int getFontSize() {
    return font.getSize();
  }

  public void setFontSize(int size) {
    // The float cast selects the deriveFont overload that changes size; the int overload below
    // changes style instead.
    setFont(font.deriveFont((float) size));
  }

  public int getFontStyle() {
    return this.font.getStyle();
  }

  public void setFontStyle(int fontstyle) {
    setFont(font.deriveFont(fontstyle));
  }

  /**
   * Copies settings through the setters (most of which invalidate), shares the configuration by
   * reference, copies user data through the handler, and finally takes over the source's content
   * size and x and y.
   */
  public void copyFrom(ItemContext that) {
    this.setText(that.getText());
    this.setLayoutPosition(that.getLayoutPosition());
    this.setEnabled(that.isEnabled());
    this.setLayoutMode(that.getLayoutMode());
    this.setBackground(that.getBackground());
    this.setFlags(that.getFlags());
    this.setForeground(that.getForeground());
    this.setTextAlign(that.getTextAlign());
    this.setFont(that.getFont());
    // The bounds are copied into a new Label rather than shared with the source.
    this.bounds = new Label(that.bounds);
    this.setBorderColor(that.getBorderColor());
    this.setIcon(that.getIcon());
    this.setSelected(that.isSelected());
    this.setHorizontalAlign(that.getHorizontalAlign());
    this.setVerticalAlign(that.getVerticalAlign());
    this.setIconGap(that.getIconGap());
    this.setInsets(that.getInsets());
    this.setRotation(that.getRotation());
    this.setLayoutSuspended(that.isLayoutSuspended());

    // Assigned directly, with no invalidation or listener call. setSelected above still notified
    // through this item's configuration as it was before this line.
    configuration = that.configuration;
    // without a user data handler the copy gets no user data
    if (configuration.userData != null) {
      userData = configuration.userData.copyUserData(that, that.userData, this);
      if (NodeRealizer.flagged)
        userData = null;
    } else
      userData = null;

    // Calling getContentWidth and getContentHeight on the source can trigger layout on it first.
    updateContentSize(that.getContentWidth(), that.getContentHeight());
    // Runs last so contentWidth and contentHeight are recomputed from the copied x, y and
    // rotation.
    setLocation(that.getX(), that.getY());
  }

  /**
   * Writes format 11; the field order must match case 11 in readObject and readConfiguration.
   */
  public void writeObject(ObjectOutputStream out) throws IOException {
    boolean flagged = NodeRealizer.flagged;

    // format version
    out.writeByte(11);
    // The six doubles are the bounds label's anchor, size and up vector, read back in the same
    // order.
    out.writeDouble(bounds.getAnchorX());
    out.writeDouble(bounds.getAnchorY());
    out.writeDouble(bounds.getWidth());
    out.writeDouble(bounds.getHeight());
    out.writeDouble(bounds.getUpX());
    out.writeDouble(bounds.getUpY());
    out.writeByte(getFlags());
    // x and y are narrowed to float, so sub-float precision is lost on a round trip.
    out.writeFloat((float) x);
    out.writeFloat((float) y);
    out.writeFloat(rotation);
    out.writeObject(getText());
    out.writeByte(getLayoutPosition());
    out.writeByte(getLayoutMode());
    out.writeBoolean(enabled);
    out.writeByte(textAlign);
    out.writeObject(font);

    out.writeObject(foreground);
    out.writeObject(getIcon());
    out.writeObject(background);
    out.writeObject(borderColor);

    out.writeObject(insets);

    out.writeByte(verticalAlign);
    out.writeByte(horizontalAlign);
    out.writeByte(iconGap);

    // A name is followed by a user-data flag, the handler's data and layoutSuspended. A null name
    // is followed only by layoutSuspended, which matches readConfiguration returning straight
    // after a null name.
    if (getConfigurationName() != null) {
      out.writeObject(getConfigurationName());
      // configuration can write the user content
      if (configuration.userData != null) {
        out.writeBoolean(true);
        configuration.userData.writeUserData(this, getUserData(), out);
        if (!flagged) {
          out.writeBoolean(layoutSuspended);
          return;
        }
      }
      out.writeBoolean(false);
      if (flagged)
        out.writeObject(null);
    }
    else
      out.writeObject(null);
    out.writeBoolean(layoutSuspended);
  }

  /**
   * Dispatches on the leading format byte; each case reads one stored layout and returns, and any
   * other byte throws CorruptDataException. When NodeRealizer.flagged is set, the cases fall
   * through into the next one.
   */
  public void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
    boolean flagged = NodeRealizer.flagged;

    // the first byte is the format version
    switch (objectInputStream.readByte()) {
      // Format 0 has its own order: a discarded byte and object, then font, text alignment,
      // position, content size, text, layout position and mode, and the enabled flag.
      case 0: {
        objectInputStream.readByte();
        objectInputStream.readObject();
        this.font = readFont(objectInputStream);
        this.textAlign = objectInputStream.readByte();
        float lastX = objectInputStream.readFloat();
        float lastY = objectInputStream.readFloat();
        contentWidth = objectInputStream.readFloat();
        contentHeight = objectInputStream.readFloat();
        setText((String) objectInputStream.readObject());
        // Formats 0 to 8 store the content size and last position directly, and applyLayout
        // rebuilds the bounds label from them.
        applyLayout(lastX, lastY);
        setAlignments(objectInputStream.readByte(), objectInputStream.readByte());
        enabled = objectInputStream.readBoolean();
        if (!flagged)
          return;
      }
      case 1: {
        float lastX = objectInputStream.readFloat();
        float lastY = objectInputStream.readFloat();
        contentWidth = objectInputStream.readFloat();
        contentHeight = objectInputStream.readFloat();
        setText((String) objectInputStream.readObject());
        applyLayout(lastX, lastY);
        byte position = objectInputStream.readByte();
        byte mode = objectInputStream.readByte();
        enabled = objectInputStream.readBoolean();
        this.textAlign = objectInputStream.readByte();
        this.font = readFont(objectInputStream);
        // In formats 1 to 6 a true boolean here means a white background.
        if (objectInputStream.readBoolean())
          setBackground(Color.white);
        setAlignments(position, mode);
        if (!flagged)
          return;
      }
      case 2: {
        float lastX = objectInputStream.readFloat();
        float lastY = objectInputStream.readFloat();
        contentWidth = objectInputStream.readFloat();
        contentHeight = objectInputStream.readFloat();
        setText((String) objectInputStream.readObject());
        applyLayout(lastX, lastY);
        byte position = objectInputStream.readByte();
        byte mode = objectInputStream.readByte();
        enabled = objectInputStream.readBoolean();
        this.textAlign = objectInputStream.readByte();
        this.font = readFont(objectInputStream);
        if (objectInputStream.readBoolean())
          setBackground(Color.white);
        this.foreground = (Color) objectInputStream.readObject();
        setAlignments(position, mode);
        if (!flagged)
          return;
      }
      case 3: {
        float lastX = objectInputStream.readFloat();
        float lastY = objectInputStream.readFloat();
        contentWidth = objectInputStream.readFloat();
        contentHeight = objectInputStream.readFloat();
        setText((String) objectInputStream.readObject());
        applyLayout(lastX, lastY);
        byte position = objectInputStream.readByte();
        byte mode = objectInputStream.readByte();
        enabled = objectInputStream.readBoolean();
        this.textAlign = objectInputStream.readByte();
        this.font = readFont(objectInputStream);
        if (objectInputStream.readBoolean())
          setBackground(Color.white);
        this.foreground = (Color) objectInputStream.readObject();
        setIcon((Icon) objectInputStream.readObject());
        setAlignments(position, mode);
        if (!flagged)
          return;
      }
      case 4: {
        float lastX = objectInputStream.readFloat();
        float lastY = objectInputStream.readFloat();
        contentWidth = objectInputStream.readFloat();
        contentHeight = objectInputStream.readFloat();
        setText((String) objectInputStream.readObject());
        applyLayout(lastX, lastY);
        byte position = objectInputStream.readByte();
        byte mode = objectInputStream.readByte();
        enabled = objectInputStream.readBoolean();
        this.textAlign = objectInputStream.readByte();
        this.font = readFont(objectInputStream);
        if (objectInputStream.readBoolean())
          setBackground(Color.white);
        this.foreground = (Color) objectInputStream.readObject();
        this.icon = (Icon) objectInputStream.readObject();
        this.background = (Color) objectInputStream.readObject();
        this.borderColor = (Color) objectInputStream.readObject();
        setAlignments(position, mode);
        if (!flagged)
          return;
      }
      case 5: {
        float lastX = objectInputStream.readFloat();
        float lastY = objectInputStream.readFloat();
        contentWidth = objectInputStream.readFloat();
        contentHeight = objectInputStream.readFloat();
        setText((String) objectInputStream.readObject());
        applyLayout(lastX, lastY);
        byte position = objectInputStream.readByte();
        byte mode = objectInputStream.readByte();
        enabled = objectInputStream.readBoolean();
        this.textAlign = objectInputStream.readByte();
        this.font = readFont(objectInputStream);
        if (objectInputStream.readBoolean())
          setBackground(Color.white);
        this.foreground = (Color) objectInputStream.readObject();
        this.icon = (Icon) objectInputStream.readObject();
        this.background = (Color) objectInputStream.readObject();
        this.borderColor = (Color) objectInputStream.readObject();
        this.insets = (Insets) objectInputStream.readObject();
        setAlignments(position, mode);
        if (!flagged)
          return;
      }
      case 6: {
        float lastX = objectInputStream.readFloat();
        float lastY = objectInputStream.readFloat();
        contentWidth = objectInputStream.readFloat();
        contentHeight = objectInputStream.readFloat();
        // Formats 6 and 7 store rotation as a short, a whole number of degrees; from format 8 on
        // it is a float.
        rotation = objectInputStream.readShort();
        setText((String) objectInputStream.readObject());
        applyLayout(lastX, lastY);
        byte position = objectInputStream.readByte();
        byte mode = objectInputStream.readByte();
        enabled = objectInputStream.readBoolean();
        this.textAlign = objectInputStream.readByte();
        this.font = readFont(objectInputStream);
        if (objectInputStream.readBoolean())
          setBackground(Color.white);
        this.foreground = (Color) objectInputStream.readObject();
        this.icon = (Icon) objectInputStream.readObject();
        this.background = (Color) objectInputStream.readObject();
        this.borderColor = (Color) objectInputStream.readObject();
        this.insets = (Insets) objectInputStream.readObject();
        setAlignments(position, mode);
        if (!flagged)
          return;
      }
      case 7: {
        float lastX = objectInputStream.readFloat();
        float lastY = objectInputStream.readFloat();
        contentWidth = objectInputStream.readFloat();
        contentHeight = objectInputStream.readFloat();
        rotation = objectInputStream.readShort();
        setText((String) objectInputStream.readObject());
        applyLayout(lastX, lastY);
        byte position = objectInputStream.readByte();
        byte mode = objectInputStream.readByte();
        enabled = objectInputStream.readBoolean();
        this.textAlign = objectInputStream.readByte();
        this.font = readFont(objectInputStream);
        if (objectInputStream.readBoolean())
          setBackground(Color.white);
        this.foreground = (Color) objectInputStream.readObject();
        this.icon = (Icon) objectInputStream.readObject();
        this.background = (Color) objectInputStream.readObject();
        this.borderColor = (Color) objectInputStream.readObject();
        this.insets = (Insets) objectInputStream.readObject();
        this.verticalAlign = objectInputStream.readByte();
        this.horizontalAlign = objectInputStream.readByte();
        iconGap = objectInputStream.readByte();
        setAlignments(position, mode);
        if (!flagged)
          return;
      }
      case 8: {
        float lastX = objectInputStream.readFloat();
        float lastY = objectInputStream.readFloat();
        contentWidth = objectInputStream.readFloat();
        contentHeight = objectInputStream.readFloat();
        rotation = objectInputStream.readFloat();
        setText((String) objectInputStream.readObject());
        applyLayout(lastX, lastY);
        byte position = objectInputStream.readByte();
        byte mode = objectInputStream.readByte();
        enabled = objectInputStream.readBoolean();
        this.textAlign = objectInputStream.readByte();
        this.font = readFont(objectInputStream);
        if (objectInputStream.readBoolean())
          setBackground(Color.white);
        this.foreground = (Color) objectInputStream.readObject();
        this.icon = (Icon) objectInputStream.readObject();
        this.background = (Color) objectInputStream.readObject();
        this.borderColor = (Color) objectInputStream.readObject();
        this.insets = (Insets) objectInputStream.readObject();
        this.verticalAlign = objectInputStream.readByte();
        this.horizontalAlign = objectInputStream.readByte();
        iconGap = objectInputStream.readByte();
        setAlignments(position, mode);
        if (!flagged)
          return;
      }
      // From format 9 on, the size is stored as x and y and the content size is recomputed from
      // them instead of being read.
      case 9: {
        float lastX = objectInputStream.readFloat();
        float lastY = objectInputStream.readFloat();
        this.flags = objectInputStream.readByte();
        x = objectInputStream.readFloat();
        y = objectInputStream.readFloat();
        rotation = objectInputStream.readFloat();
        setText((String) objectInputStream.readObject());
        byte position = objectInputStream.readByte();
        byte mode = objectInputStream.readByte();
        enabled = objectInputStream.readBoolean();
        this.textAlign = objectInputStream.readByte();
        this.font = readFont(objectInputStream);
        this.foreground = (Color) objectInputStream.readObject();
        this.icon = (Icon) objectInputStream.readObject();
        this.background = (Color) objectInputStream.readObject();
        this.borderColor = (Color) objectInputStream.readObject();
        this.insets = (Insets) objectInputStream.readObject();
        this.verticalAlign = objectInputStream.readByte();
        this.horizontalAlign = objectInputStream.readByte();
        iconGap = objectInputStream.readByte();
        // Must come after iconGap, matching the order writeObject uses.
        readConfiguration(objectInputStream);
        // setLocation must run before applyLayout, which builds the bounds from the contentWidth
        // and contentHeight it recomputes.
        setLocation(this.x, this.y);
        applyLayout(lastX, lastY);
        setAlignments(position, mode);
        if (!flagged)
          return;
      }
      case 10: {
        float lastX = objectInputStream.readFloat();
        float lastY = objectInputStream.readFloat();
        this.flags = objectInputStream.readByte();
        x = objectInputStream.readFloat();
        y = objectInputStream.readFloat();
        rotation = objectInputStream.readFloat();
        setText((String) objectInputStream.readObject());
        byte position = objectInputStream.readByte();
        byte mode = objectInputStream.readByte();
        enabled = objectInputStream.readBoolean();
        this.textAlign = objectInputStream.readByte();
        this.font = readFont(objectInputStream);
        this.foreground = (Color) objectInputStream.readObject();
        this.icon = (Icon) objectInputStream.readObject();
        this.background = (Color) objectInputStream.readObject();
        this.borderColor = (Color) objectInputStream.readObject();
        this.insets = (Insets) objectInputStream.readObject();
        this.verticalAlign = objectInputStream.readByte();
        this.horizontalAlign = objectInputStream.readByte();
        iconGap = objectInputStream.readByte();
        readConfiguration(objectInputStream);
        layoutSuspended = objectInputStream.readBoolean();
        setLocation(this.x, this.y);
        applyLayout(lastX, lastY);
        setAlignments(position, mode);
        if (!flagged)
          return;
      }
      // Format 11 stores the complete bounds label, so no applyLayout call follows and the stored
      // label is kept.
      case 11: {
        double anchorX = objectInputStream.readDouble();
        double anchorY = objectInputStream.readDouble();
        double width = objectInputStream.readDouble();
        double height = objectInputStream.readDouble();
        double upX = objectInputStream.readDouble();
        double upY = objectInputStream.readDouble();
        bounds = new Label(anchorX, anchorY, width, height, upX, upY);
        this.flags = objectInputStream.readByte();
        x = objectInputStream.readFloat();
        y = objectInputStream.readFloat();
        rotation = objectInputStream.readFloat();
        setText((String) objectInputStream.readObject());
        byte position = objectInputStream.readByte();
        byte mode = objectInputStream.readByte();
        enabled = objectInputStream.readBoolean();
        this.textAlign = objectInputStream.readByte();
        this.font = readFont(objectInputStream);
        this.foreground = (Color) objectInputStream.readObject();
        this.icon = (Icon) objectInputStream.readObject();
        this.background = (Color) objectInputStream.readObject();
        this.borderColor = (Color) objectInputStream.readObject();
        this.insets = (Insets) objectInputStream.readObject();
        this.verticalAlign = objectInputStream.readByte();
        this.horizontalAlign = objectInputStream.readByte();
        iconGap = objectInputStream.readByte();
        readConfiguration(objectInputStream);
        layoutSuspended = objectInputStream.readBoolean();
        // Recomputes the content size from x, y and rotation, because this format does not store
        // it.
        setLocation(this.x, this.y);
        setAlignments(position, mode);
        if (!flagged)
          return;
      }
      default:
        throw new CorruptDataException();
    }
  }

  /**
   * Both flags are cleared, but each setter calls invalidateBounds. The item therefore ends with
   * boundsDirty and layoutDirty both true, and layout runs again on next use.
   */
  private void setAlignments(byte position, byte mode) {
    boundsDirty = false;
    layoutDirty = false;
    setLayoutPosition(position);
    setLayoutMode(mode);
    layoutDirty = true;
  }

  /**
   * Reads the name written by writeObject, then a user-data flag and the handler's data. A null
   * name keeps the default set and, unless NodeRealizer.flagged is set, reads nothing more.
   */
  private void readConfiguration(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    boolean flagged = NodeRealizer.flagged;

    String theDescription = (String) stream.readObject();
    if (theDescription == null) {
      configuration = getDefaultConfiguration();
      if (!flagged)
        return;
    }
    // Resolving the name into a configuration is left to the subclass; the user-data check below
    // uses whatever configuration that leaves in place.
    setConfigurationName(theDescription);
    // user data present: the configuration must be able to read it
    if (stream.readBoolean()) {
      // Stored user data cannot be skipped without a handler, so reading fails with IOException
      // rather than leaving the stream misaligned.
      if (configuration.userData == null)
        throw new IOException("No user data handler found for configuration to read user data.");
      userData = configuration.userData.readUserData(this, stream);
      if (!flagged)
        return;
    }
    // No stored user data clears any existing payload.
    userData = null;
  }

  public abstract void setConfigurationName(String name);

  public String getConfigurationName() {
    if (configuration != null)
      return configuration.name;
    else
      return null;
  }

  /**
   * Invalidates because FIXED_SIZE changes how layoutText sizes the item; setLayoutFlags below
   * stores the same value without invalidating.
   */
  public void setFlags(byte flags) {
    this.flags = flags;
    invalidate();
  }

  public void setLayoutFlags(byte flags) {
    this.flags = flags;
  }

  public byte getFlags() {
    return flags;
  }

  /**
   * On macOS the font is rebuilt from its face name, style and rounded size, so a size of 11.6
   * becomes 12.
   */
  private Font readFont(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
    Font r = (Font) objectInputStream.readObject();
    // on macOS the font is rebuilt from its name, style and rounded size
    if (macOs) {
      r = new Font(r.getFontName(), r.getStyle(), Math.round(r.getSize2D()));
    }
    return r;
  }

  private static FontRenderContext getFontRenderContextValue() {
    return fontRenderContext;
  }

  /**
   * Rejects null because layoutTextNow passes this context straight to the layout handler.
   */
  private static void setFontRenderContextValue(FontRenderContext fontRenderContext) {
    if (fontRenderContext == null)
      throw new IllegalArgumentException("FontRenderContext cannot be null");
    ItemContext.fontRenderContext = fontRenderContext;
  }

  /**
   * Replaces the shared context with antialiasing on; existing layouts are not marked dirty, so
   * items keep their old measurements until invalidated.
   */
  public static void setFractionalMetrics(boolean fractionalMetrics) {
    ItemContext.fontRenderContext = new FontRenderContext(new AffineTransform(),
        true, fractionalMetrics);
  }

  public static boolean isFractionalMetrics() {
    return ItemContext.fontRenderContext.usesFractionalMetrics();
  }

  private static final Font DEFAULT_FONT = new Font("Dialog", Font.PLAIN, 12);

  /**
   * Used wherever an item's insets are null: 2 pixels on every side.
   */
  public static final Insets DEFAULT_INSETS = new Insets(2, 2, 2, 2);

  private static final RendererSet DEFAULT_CONFIGURATION;

  /**
   * Default handler for painting, line-based text layout, hit testing and bounds. It keeps no
   * state per item and stores line layout in the item's layoutData.
   */
  static class DefaultTextRenderer extends AbstractItemPainter implements LayoutHandler, BoundsHandler {

    static final DefaultTextRenderer INSTANCE = new DefaultTextRenderer();

    /**
     * Same union rule as ItemContext.getBounds: a rectangle with negative width or height is
     * replaced, otherwise it is grown to include the text bounds.
     */
    public void getBounds(ItemContext item, Rectangle2D aRectangle) {
      Box2 bounds = item.getTextBounds();
      if ((aRectangle.getWidth() < 0.0) || (aRectangle.getHeight() < 0.0)) {
        aRectangle.setRect(bounds.x, bounds.y, bounds.width, bounds.height);
        if (!NodeRealizer.flagged)
          return;
      }

      aRectangle.setFrameFromDiagonal(
          Math.min(bounds.x, aRectangle.getX()),
          Math.min(bounds.y, aRectangle.getY()),
          Math.max(
              bounds.x + bounds.width,
              aRectangle.getX() + aRectangle.getWidth()),
          Math.max(
              bounds.y + bounds.height,
              aRectangle.getY() + aRectangle.getHeight()));
    }

    /**
     * Paints the icon at its computed offset, then the text. textWidth is the measured text width
     * when there is an icon, and otherwise the item width minus insets (100 wide with 2-pixel
     * insets gives 96).
     */
    public void paintIcon(ItemContext v, Graphics2D gc, double paintX, double paintY, double width, double height) {
      boolean flagged = NodeRealizer.flagged;

      double textWidth;
      double textHeight;
      if (v.icon != null) {
        // The icon is painted from this array before measureContent overwrites the same array with
        // the text's width and height, which then become textWidth and textHeight.
        double[] iconPosition = iconPosition(v, Scratch.getInstance().scratchDoubles);
        paintIconAt(gc, v.icon, paintX + iconPosition[0], paintY + iconPosition[1]);
        measureContent(v, iconPosition);
        textWidth = iconPosition[0];
        textHeight = iconPosition[1];
        if (flagged) {
          Insets ins = v.insets == null ? DEFAULT_INSETS : v.insets;
          textWidth = width - (ins.left + ins.right);
          textHeight = height - (ins.top + ins.bottom);
        }
      } else {
        Insets ins = v.insets == null ? DEFAULT_INSETS : v.insets;
        textWidth = width - (ins.left + ins.right);
        textHeight = height - (ins.top + ins.bottom);
      }

      // paint the text
      if (v.text.length() > 0) {
        // Colour, font and stroke are saved here and restored after painting so the caller's
        // graphics state is unchanged.
        Color oldColor = gc.getColor();
        Font oldFont = gc.getFont();
        Stroke oldStroke = gc.getStroke();

        Color foreground = v.foreground;
        if (foreground != null)
          gc.setColor(foreground);

        gc.setFont(v.font);
        gc.setStroke(LineStyle.DEFAULT);
        restoreColor:
        {
          painted:
          {
            // HTML text is painted by the shared label into its area, with position and size
            // truncated to int; 10.9 paints at 10.
            if (BasicHTML.isHTMLString(v.text) && htmlEnabled) {
              Scratch scratch = Scratch.getInstance();
              JComponent c = getHtmlComponent(v);
              double[] structurePosition = textPosition(v, scratch.scratchDoubles);
              paintX += structurePosition[0];
              paintY += structurePosition[1];
              SwingUtilities.paintComponent(
                  gc, c, scratch.panel,
                  (int) paintX, (int) paintY,
                  (int) (textWidth), (int) (textHeight));
              if (!flagged)
                break painted;
            }
            // Plain text is painted only with a non-null foreground; otherwise only the icon
            // appears.
            if (foreground != null) {

              Object textData = v.layoutData;

              if (textData instanceof TextLine) {

                double[] structurePosition = textPosition(v, Scratch.getInstance().scratchDoubles);
                paintX += structurePosition[0];
                paintY += structurePosition[1];
                TextLine textLine = (TextLine) textData;

                // 0: left, 1: centered, 2: right
                double labelTextPosition;
                switch (v.textAlign) {
                  case 0:
                    labelTextPosition = 0.0;
                    if (!flagged)
                      break;
                  case 1:
                    labelTextPosition = (textWidth - textLine.width) / 2.0;
                    if (!flagged)
                      break;
                  case 2:
                    labelTextPosition = textWidth - textLine.width;
                    if (!flagged)
                      break;
                  default:
                    labelTextPosition = 0.0;
                }

                // The baseline sits one ascent below the line top, and the descent below moves to
                // the next line's top; leading is not added.
                paintY += textLine.ascent;
                gc.drawString(
                    textLine.text,
                    (float) (paintX + labelTextPosition),
                    (float) (paintY));
                paintY += textLine.descent;

                // The underline runs along the bottom of the descent across the whole textWidth,
                // not only the line's own width.
                if (v.layoutSuspended) {
                  Scratch scr = Scratch.getInstance();
                  Line2D.Double line = scr.line;
                  line.x1 = paintX;
                  line.y2 = paintY;
                  line.y1 = paintY;
                  line.x2 = paintX + textWidth;
                  gc.draw(line);
                }

              }
              // we have a multi-line label
              else if (textData instanceof ArrayList) {
                // Lines are stacked by ascent plus descent, each aligned on its own within
                // textWidth.
                ArrayList textLines = (ArrayList) textData;
                double[] structurePosition = textPosition(v, Scratch.getInstance().scratchDoubles);
                paintX += structurePosition[0];
                paintY += structurePosition[1];
                for (int i = 0; i < textLines.size(); i++) {
                  TextLine textLine = (TextLine) textLines.get(i);
                  paintY += textLine.ascent;
                  // When NodeRealizer.flagged is set, this jumps past the stroke and font
                  // restoration; only the colour is restored.
                  if (flagged)
                    break restoreColor;

                  double labelTextPosition;
                  switch (v.textAlign) {
                    case 0:
                      labelTextPosition = 0.0;
                      if (!flagged)
                        break;
                    case 1:
                      labelTextPosition = (textWidth - textLine.width) / 2.0;
                      if (!flagged)
                        break;
                    case 2:
                      labelTextPosition = textWidth - textLine.width;
                      if (!flagged)
                        break;
                    default:
                      labelTextPosition = 0.0;
                  }

                  gc.drawString(
                      textLine.text,
                      (float) (paintX + labelTextPosition),
                      (float) (paintY));
                  paintY += textLine.descent;
                  if (v.layoutSuspended) {
                    Scratch scr = Scratch.getInstance();
                    Line2D.Double line = scr.line;
                    line.x1 = paintX;
                    line.y2 = paintY;
                    line.y1 = paintY;
                    line.x2 = paintX + textWidth;
                    gc.draw(line);
                  }
                }
              }

            }
          }
          gc.setStroke(oldStroke);
          gc.setFont(oldFont);
        }
        // The colour was changed only when foreground was non-null, so only then is it restored.
        if (foreground != null)
          gc.setColor(oldColor);
      }
    }

    /**
     * Icon.paintIcon takes int coordinates. The fraction is applied as a translation and the icon
     * painted at the integer part, so 10.7 translates by 0.7 and paints at 10. The transform is
     * then restored.
     */
    protected void paintIconAt(Graphics2D gc, Icon i, double x, double y) {
      AffineTransform theTransform = gc.getTransform();
      double xx = x;
      double xy = y;
      int cx = (int) x;
      int cy = (int) y;
      gc.translate(xx - cx, xy - cy);
      i.paintIcon(null, gc, cx, cy);
      gc.setTransform(theTransform);
    }

    /**
     * @param v item containing the text.
     * @param width available width.
     * @param height available height.
     * @return double[ minX , minY , maxX , maxY ] or null if there is no text
     */
    private double[] contentBounds(ItemContext v, double width, double height) {
      // Returns [minX, minY, maxX, maxY] of the painted text relative to the item's top-left, or
      // null for empty text or when layoutData holds no lines.
      boolean flagged = NodeRealizer.flagged;

      double textWidth;
      double textHeight;
      Insets ins;
      if (v.icon != null) {
        double[] iconPosition = iconPosition(v, Scratch.getInstance().scratchDoubles);
        measureContent(v, iconPosition);
        textWidth = iconPosition[0];
        textHeight = iconPosition[1];
        if (flagged) {
          ins = v.insets == null ? DEFAULT_INSETS : v.insets;
          textWidth = width - (ins.left + ins.right);
          textHeight = height - (ins.top + ins.bottom);
        }
      } else {
        ins = v.insets == null ? DEFAULT_INSETS : v.insets;
        textWidth = width - (ins.left + ins.right);
        textHeight = height - (ins.top + ins.bottom);
      }

      if (v.text.length() > 0) {
        // HTML text occupies the whole textWidth by textHeight area from the text position.
        if (BasicHTML.isHTMLString(v.text) && htmlEnabled) {
          double[] structurePosition = textPosition(v, Scratch.getInstance().scratchDoubles);
          return new double[] { structurePosition[0], structurePosition[1], structurePosition[0] + textWidth,
              structurePosition[1] + textHeight };
        } else {
          Object textData = v.layoutData;

          double[] bounds = null;
          if (textData instanceof ArrayList) {
            ArrayList textLines = (ArrayList) textData;
            double[] structurePosition = textPosition(v, Scratch.getInstance().scratchDoubles);
            double x = structurePosition[0];
            double y = structurePosition[1];
            for (int i = 0; i < textLines.size(); i++) {
              TextLine textLine = (TextLine) textLines.get(i);
              double xPos;
              switch (v.textAlign) {
                case 0:
                  xPos = 0.0;
                  if (!flagged)
                    break;
                case 1:
                  xPos = (textWidth - textLine.width) / 2.0;
                  if (!flagged)
                    break;
                case 2:
                  xPos = textWidth - textLine.width;
                  if (!flagged)
                    break;
                default:
                  xPos = 0.0;
              }
              update:
              {
                // The first line creates the array and each later line widens it.
                if (bounds != null) {
                  bounds[0] = Math.min(bounds[0], x + xPos);
                  bounds[1] = Math.min(bounds[1], y);
                  bounds[2] = Math.max(bounds[2], x + xPos + textLine.width);
                  bounds[3] = Math.max(bounds[3], y + textLine.ascent + textLine.descent);
                  if (!flagged)
                    break update;
                }
                bounds = new double[] { x + xPos, y, x + xPos + textLine.width, y + textLine.ascent + textLine.descent };
              }
              y += textLine.ascent + textLine.descent;
            }
          } else if (textData instanceof TextLine) {
            double[] structurePosition = textPosition(v, Scratch.getInstance().scratchDoubles);
            double x = structurePosition[0];
            double y = structurePosition[1];
            TextLine textLine = (TextLine) textData;
            double xPos;
            switch (v.textAlign) {
              case 0:
                xPos = 0.0;
                if (!flagged)
                  break;
              case 1:
                xPos = (textWidth - textLine.width) / 2.0;
                if (!flagged)
                  break;
              case 2:
                xPos = textWidth - textLine.width;
                if (!flagged)
                  break;
              default:
                xPos = 0.0;
            }
            bounds = new double[] { x + xPos, y, x + xPos + textLine.width, y + textLine.ascent + textLine.descent };
          }
          return bounds;
        }
      }
      return null;
    }

    /**
     * When isRenderedRotated reports true, the unrotated label goes through rotateBounds.
     */
    public Label getLayoutBoundsRaw(ItemContext v) {
      if (isRenderedRotated()) {
        Label bounds = computeLayoutBounds(v);
        return rotateBounds(v, bounds);
      } else
        return computeLayoutBounds(v);
    }

    /**
     * Treats x and y as the available width and height. Its second label coordinate is the
     * content's bottom edge minus the item height, so [20, 2, 80, 28] with height 40 gives
     * Label(20, -12, 60, 26).
     */
    private Label computeLayoutBounds(ItemContext v) {
      boolean flagged = NodeRealizer.flagged;

      double lastX = v.x;
      double lastY = v.y;
      double[] structure;
      if (!v.enabled) {
        structure = null;
        if (flagged)
          structure = contentBounds(v, lastX, lastY);
      } else
        structure = contentBounds(v, lastX, lastY);
      // No measurable content yields a zero-size label at the inset corner.
      if (structure == null) {
        Insets ins = v.getInsets();
        if (ins == null)
          ins = DEFAULT_INSETS;
        return new Label(
            ins.left, ins.top - lastY,
            0.0d, 0.0d);
      } else {
        double x0 = structure[0];
        double y0 = structure[1];
        double height = structure[3] - y0;
        return new Label(
            x0, y0 + height - lastY,
            structure[2] - x0, height);
      }
    }

    public Label getTextBoundsRaw(ItemContext v) {
      if (isRenderedRotated()) {
        Label b = computeTextBounds(v);
        return rotateBounds(v, b);
      } else
        return computeTextBounds(v);
    }

    /**
     * Without an icon the text bounds collapse to a zero-size label at (0, -y). With one, they are
     * the icon's box at iconPosition, using a fresh array so no shared scratch values are touched.
     */
    private Label computeTextBounds(ItemContext v) {
      Icon icon = v.icon;
      if (icon == null) {
        return new Label(0, -v.y, 0, 0);
      }
      int h = icon.getIconHeight();
      double[] iconPosition = iconPosition(v, new double[2]);
      return new Label(iconPosition[0], iconPosition[1] + h - v.y,
          icon.getIconWidth(), h);
    }

    void measureContent(ItemContext v, double[] result) {
      boolean flagged = NodeRealizer.flagged;
      if (BasicHTML.isHTMLString(v.text) && htmlEnabled) {
        JComponent c = getHtmlComponent(v);
        result[0] = c.getWidth();
        result[1] = c.getHeight();
        if (!flagged)
          return;
      }
      double xPos = 0.0;
      double yPos = 0.0;
      TextLine textLine;
      Object textData = v.layoutData;
      if (textData instanceof ArrayList) {
        ArrayList textLines = (ArrayList) textData;
        for (int i = textLines.size() - 1; i >= 0; i--) {
          textLine = (TextLine) textLines.get(i);
          if (flagged) {
            result[1] = yPos;
            return;
          }
          if (textLine.width > xPos)
            xPos = textLine.width;
          yPos += textLine.ascent + textLine.descent;
        }
      }
      if (textData instanceof TextLine) {
        textLine = (TextLine) textData;
        if (textLine.width > xPos)
          xPos = textLine.width;
        yPos += textLine.ascent + textLine.descent;
      }
      result[0] = xPos;
      result[1] = yPos;
    }

    /**
     * Returns null without an icon. Otherwise it starts at the inset corner and shifts the icon
     * relative to the text according to the alignments, using result first as scratch for the text
     * size.
     */
    double[] iconPosition(ItemContext v, double[] result) {
      boolean flagged = NodeRealizer.flagged;
      if (v.icon == null)
        return null;
      Insets ins = v.insets == null ? DEFAULT_INSETS : v.insets;
      double xPos = ins.left;
      double yPos = ins.top;
      measureContent(v, result);
      double textWidth = result[0];
      double textHeight = result[1];
      double iconWidth = v.icon.getIconWidth();
      double iconHeight = v.icon.getIconHeight();
      // Empty text means no gap is added between icon and text.
      boolean isEmpty = textWidth == 0.0 && textHeight == 0.0;

      horizontal:
      {
        // Insets 2, text 60 by 26, icon 16 by 16 and CENTER place the icon at x 2 + 0.5 × 44 = 24.
        if (v.horizontalAlign == CENTER && textWidth > iconWidth) {
          xPos += (0.5 * (textWidth - iconWidth));
          if (!flagged)
            break horizontal;
        }

        // BOTTOM puts the icon after the text plus the gap.
        if (v.horizontalAlign == BOTTOM) {
          xPos += textWidth + (isEmpty ? 0 : v.iconGap);
          if (!flagged)
            break horizontal;
        }

        // JUSTIFY right-aligns the icon within the wider of text and icon.
        if (v.horizontalAlign == JUSTIFY) {
          xPos += Math.max(textWidth, iconWidth) - iconWidth;
        }
      }

      if (v.verticalAlign == CENTER && textHeight > iconHeight) {
        yPos += (0.5 * (textHeight - iconHeight));
        if (!flagged) {
          result[0] = xPos;
          result[1] = yPos;
          return result;
        }
      }

      // With horizontal CENTER, TRAILING or JUSTIFY the icon goes below the text plus the gap;
      // otherwise it is bottom-aligned with taller text.
      if (v.verticalAlign == LEFT) {
        switch (v.horizontalAlign) {
          case CENTER:
          case TRAILING:
          case JUSTIFY:
            yPos += textHeight + (isEmpty ? 0 : v.iconGap);
            if (!flagged) {
              result[0] = xPos;
              result[1] = yPos;
              return result;
            }
            break;
          default:
            break;
        }
        if (textHeight > iconHeight) {
          yPos += textHeight - iconHeight;
        }
      }
      result[0] = xPos;
      result[1] = yPos;
      return result;
    }

    /**
     * Counterpart of iconPosition for the text. Without an icon the text starts at the inset
     * corner; with one it is shifted around the icon.
     */
    double[] textPosition(ItemContext v, double[] result) {
      boolean flagged = NodeRealizer.flagged;
      Insets ins = v.insets == null ? DEFAULT_INSETS : v.insets;
      double xPos = ins.left;
      double yPos = ins.top;
      if (v.icon != null) {
        measureContent(v, result);
        double textWidth = result[0];
        double textHeight = result[1];
        double iconWidth = v.icon.getIconWidth();
        double iconHeight = v.icon.getIconHeight();
        boolean isEmpty = textWidth == 0.0 && textHeight == 0.0;

        horizontal:
        {
          // The centring shift happens only when the icon is wider than the text.
          if (v.horizontalAlign == CENTER && iconWidth > textWidth) {
            xPos += (0.5 * (iconWidth - textWidth));
            if (!flagged)
              break horizontal;
          }
          // LEADING puts the text after the icon plus the gap.
          if (v.horizontalAlign == LEADING) {
            xPos += (iconWidth + (isEmpty ? 0 : v.iconGap));
            if (!flagged)
              break horizontal;
          }
          // JUSTIFY right-aligns the text within the wider of text and icon.
          if (v.horizontalAlign == JUSTIFY) {
            xPos += Math.max(textWidth, iconWidth) - textWidth;
          }
        }

        if (v.verticalAlign == CENTER && iconHeight > textHeight) {
          yPos += (0.5 * (iconHeight - textHeight));
          if (!flagged) {
            result[0] = xPos;
            result[1] = yPos;
            return result;
          }
        }

        // With TOP and horizontal CENTER, TRAILING or JUSTIFY the text goes below the icon: the
        // earlier 16-pixel icon with gap 4 and inset 2 puts the text at y 22.
        if (v.verticalAlign == TOP) {
          switch (v.horizontalAlign) {
            case CENTER:
            case TRAILING:
            case JUSTIFY:
              yPos += iconHeight + (isEmpty ? 0 : v.iconGap);
              if (!flagged) {
                result[0] = xPos;
                result[1] = yPos;
                return result;
              }
              break;
            default:
              break;
          }
          if (iconHeight > textHeight) {
            yPos += iconHeight - textHeight;
          }
        }
      }

      result[0] = xPos;
      result[1] = yPos;
      return result;
    }

    /**
     * Reconfigures one shared scratch label on each call, so the returned component reflects only
     * the most recent item.
     */
    JComponent getHtmlComponent(ItemContext v) {
      Scratch scr = Scratch.getInstance();
      JLabel c = scr.label;
      configureLabel(c, v);
      return c;
    }

    void configureLabel(JLabel l, ItemContext v) {
      // Clearing first makes the following setText count as a change even when the string equals
      // the previous item's, so the label's text property change is fired again.
      l.setText("");
      l.setText(v.text);
      l.setFont(v.font);
      l.setBackground(v.background);
      l.setForeground(v.foreground);
      // Sized to its preferred size so that getWidth and getHeight in measureContent and
      // layoutText report the content size.
      Dimension size = l.getPreferredSize();
      l.setSize(size.width, size.height);
    }

    /**
     * Hit testing uses the rotated, placed outline from getTransformedBounds.
     */
    public boolean containsPoint(ItemContext v, double x, double y) {
      return v.getTransformedBounds().contains(x, y, true);
    }

    /**
     * Measures text and icon and stores the total through setLocation. For example, text 60 by 26,
     * a 16-pixel icon, CENTER and TOP, gap 4 and insets 2 give 64 by 50.
     */
    public void layoutText(ItemContext v, FontRenderContext frc) {
      boolean flagged = NodeRealizer.flagged;
      double x = 0;
      double y = 0;
      measure:
      {
        // HTML text takes its size from the shared label; with FIXED_SIZE that measurement is
        // skipped.
        if (BasicHTML.isHTMLString(v.text) && htmlEnabled) {
          v.layoutData = null; // not needed for html rendering
          if (v.getFlags() == ItemContext.FIXED_SIZE)
            break measure;
          JComponent c = getHtmlComponent(v);
          x = c.getWidth();
          y = c.getHeight();
          if (!flagged)
            break measure;
        }
        // split the text into lines; an empty line becomes " ", an empty last line is dropped
        ArrayList textLines = new ArrayList(5);
        // "a\n\nb\n" yields the lines "a", " " and "b". Empty text yields no lines and leaves an
        // empty list in layoutData.
        String text = v.text;

        for (; ; ) {
          // find next line break ('\n')
          int i = text.indexOf("\n");
          if (i < 0)
            break;
          String textLine = text.substring(0, i);

          // TextLayout rejects empty strings, so an empty line is measured as a single space.
          if (textLine.length() == 0) {
            textLine = " ";
          }

          textLines.add(new TextLine(textLine, v.font, frc));

          // start next line on character after line break
          text = text.substring(i + 1);
        }
        // A trailing newline therefore adds no final empty line.
        if (text.length() > 0)
          textLines.add(new TextLine(text, v.font, frc));

        y = 0.0;
        x = 0.0;
        // Width is the widest line and height the sum of each line's ascent plus descent.
        for (int k = textLines.size() - 1; k >= 0; k--) {
          TextLine tl = (TextLine) textLines.get(k);
          if (tl.width > x)
            x = tl.width;
          y += tl.ascent + tl.descent;
        }
        // a single line is stored directly
        if (textLines.size() == 1)
          v.layoutData = textLines.get(0);
        else {
          // Several lines, or none, are stored as a list trimmed to its size.
          textLines.trimToSize();
          v.layoutData = textLines;
        }
      }
      // Empty content adds no gap next to the icon.
      boolean isEmpty = (x == 0.0) && (y == 0.0);
      iconSize:
      {
        // FIXED_SIZE skips adding the icon. For CENTER, TRAILING and JUSTIFY the icon is stacked
        // with the text; any other alignment puts it beside the text.
        if (v.getFlags() != ItemContext.FIXED_SIZE && v.icon != null) {
          switch (v.horizontalAlign) {
            case CENTER:
            case TRAILING:
            case JUSTIFY:
              // Stacked: the width is the wider of the two, and the heights add up with the gap
              // unless vertical alignment is CENTER, where the larger height wins.
              x = Math.max(x, v.icon.getIconWidth());
              if (v.verticalAlign != CENTER) {
                y += v.icon.getIconHeight() + (isEmpty ? 0 : v.iconGap);
                if (!flagged)
                  break iconSize;
              }
              y = Math.max(y, v.icon.getIconHeight());
              if (!flagged)
                break iconSize;
              break;
            default:
              break;
          }
          if (v.horizontalAlign == TRAILING) {
            x = Math.max(x, v.icon.getIconWidth());
            if (v.verticalAlign != CENTER) {
              y += v.icon.getIconHeight() + (isEmpty ? 0 : v.iconGap);
              if (!flagged)
                break iconSize;
            }
            y = Math.max(y, v.icon.getIconHeight());
            if (flagged) {
              y = Math.max(y, v.icon.getIconHeight());
              x += v.icon.getIconWidth() + (isEmpty ? 0 : v.iconGap);
            }
          } else {
            // Side by side: the taller of the two sets the height, and the icon width plus the gap
            // is added to the width.
            y = Math.max(y, v.icon.getIconHeight());
            x += v.icon.getIconWidth() + (isEmpty ? 0 : v.iconGap);
          }
        }
      }
      Insets ins;
      // FIXED_SIZE keeps the current x and y unchanged, without adding insets again.
      if (v.getFlags() == ItemContext.FIXED_SIZE) {
        x = v.x;
        y = v.y;
        if (flagged) {
          ins = v.insets == null ? DEFAULT_INSETS : v.insets;
          x += ins.left + ins.right;
          y += ins.top + ins.bottom;
        }
      } else {
        ins = v.insets == null ? DEFAULT_INSETS : v.insets;
        x += ins.left + ins.right;
        y += ins.top + ins.bottom;
      }
      // Stores the size in x and y and recomputes the rotated content size; only bounds are
      // invalidated.
      v.setLocation(x, y);
    }

    /**
     * Metrics for one unwrapped line, measured once at layout time and reused for painting and
     * bounds.
     */
    static class TextLine {

      double width;

      float ascent;

      float descent;

      String text;

      TextLine(String text, Font font, FontRenderContext fontRenderContext) {
        this.text = text;
        TextLayout tl = new TextLayout(text, font, fontRenderContext);
        // The width comes from the font's string bounds, while ascent and descent come from the
        // TextLayout.
        width = font.getStringBounds(this.text, fontRenderContext).getWidth();
        float highHeight = tl.getAscent();
        ascent = highHeight;
        descent = tl.getDescent();
      }
    }

  }

  /**
   * <p>
   * Provides a text renderer that supports wrapped text.
   * </p>
   */
  static final class WrappedTextRenderer extends AbstractItemPainter {

    /**
     * Renderer that wraps text into the item's width with LineBreakMeasurer and cuts off with an
     * ellipsis when the height runs out; it paints only text and never reads the item's icon.
     */
    static final WrappedTextRenderer INSTANCE = new WrappedTextRenderer();

    /**
     * Draws the wrapped lines clipped to the area inside the insets; the clip and colour are
     * restored in the finally block.
     */
    public void paintIcon(ItemContext v, Graphics2D g2d, double paintX, double paintY, double width, double height) {

      boolean flagged = NodeRealizer.flagged;

      if (v.text.length() > 0 && v.foreground != null) {
        Insets ins = v.getInsets();
        if (ins == null)
          ins = ItemContext.DEFAULT_INSETS;
        paintX += ins.left;
        paintY += ins.top;
        float x = (float) (paintX);
        float y = (float) (paintY);
        double availableWidth = width - (ins.left + ins.right);
        double availableHeight = height - (ins.top + ins.bottom);
        // With no room inside the insets nothing is drawn and the graphics are left untouched.
        if (availableWidth <= 0 || availableHeight <= 0)
          return;
        Color oldColor = g2d.getColor();
        g2d.setColor(v.foreground);

        Map fontMap = new HashMap();
        fontMap.put(TextAttribute.FONT, v.font);

        if (v.layoutSuspended)
          fontMap.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);

        // The clip keeps long or overflowing lines inside the inset area.
        Shape clip = g2d.getClip();
        g2d.clip(new Rectangle2D.Double(paintX, paintY, availableWidth,
            availableHeight));

        LineBreakMeasurer measurer = new LineBreakMeasurer(new AttributedString(
            v.text,
            fontMap).getIterator(), g2d.getFontRenderContext());

        // One line height minus 1; the next line becomes the ellipsis line when less than two of
        // these remain below y.
        int vi = g2d.getFontMetrics(v.font).getHeight() - 1;

        // The same 0, 1 and 2 codes as the default renderer; RTL lines that are not centered are
        // right-aligned.
        boolean right = v.textAlign == 2;
        boolean centered = v.textAlign == 1;

        try {
          int nlIndex = v.text.indexOf('\n');
          if (nlIndex == -1)
            nlIndex = v.text.length();

          // Text that starts with newlines: each leading empty line is consumed up to just past
          // its newline and only advances y by its height.
          while (nlIndex <= measurer.getPosition() && measurer.getPosition() < v.text.length()) {
            TextLayout tl = measurer.nextLayout(100.0f, nlIndex + 1, false);
            y += tl.getAscent() + tl.getLeading() + tl.getDescent();

            nlIndex = v.text.indexOf('\n', nlIndex + 1);
            if (nlIndex == -1) {
              nlIndex = v.text.length();
              if (flagged)
                return;
            }
          }

          while (measurer.getPosition() < v.text.length()) {
            // With a bottom at 40 and vi 15, a line starting at y 12 becomes the ellipsis line
            // because 12 + 30 > 40.
            if (paintY + availableHeight < y + 2 * vi) {
              // last visible line: add an ellipsis
              TextLayout elli = new TextLayout("…", fontMap, g2d
                  .getFontRenderContext());
              float ew = elli.getAdvance();

              int offset = measurer.nextOffset((float) availableWidth,
                  nlIndex, false);
              // If the rest of the text fits on this line, it is drawn without an ellipsis.
              if (offset >= v.text.length()) {
                TextLayout tl = measurer.nextLayout((float) availableWidth);
                if (tl == null)
                  return;
                float baseline = y + tl.getAscent();
                tl.draw(g2d, x + (centered ? ((float) availableWidth - tl.getAdvance()) * 0.5f
                    : tl.isLeftToRight() && !right ? 0.0f : (float) availableWidth - tl.getAdvance()), baseline);
                return;
              }
              // The line is broken short enough to leave room for the ellipsis; an area narrower
              // than the ellipsis shows the ellipsis alone.
              if (availableWidth > ew) {
                TextLayout tl = measurer.nextLayout(
                    (float) availableWidth - ew, nlIndex, false);
                if (measurer.getPosition() == nlIndex
                    && v.text.indexOf('\n', nlIndex + 1) == -1) {
                  offset = v.text.length();
                }
                if (tl != null) {
                  float baseline = y + tl.getAscent();
                  if (measurer.getPosition() < v.text.length()) {
                    float iwidth = tl.getAdvance() + elli.getAdvance();
                    float x1 = centered ? ((float) availableWidth - iwidth) * 0.5f
                        : tl.isLeftToRight() && !right ? 0.0f : (float) availableWidth - iwidth;
                    // The line and the ellipsis are aligned together as one unit of width iwidth.
                    tl.draw(g2d, x + x1, baseline);
                    elli.draw(g2d, x + (x1 + tl.getAdvance()), baseline);
                    if (!flagged)
                      return;
                  }
                  tl.draw(g2d, x + (centered ? ((float) availableWidth - tl.getAdvance()) * 0.5f
                      : tl.isLeftToRight() && !right ? 0.0f : (float) availableWidth - tl.getAdvance()), baseline);
                }
                return;
              }
              float baseline = y + elli.getAscent();
              elli.draw(g2d, x + (centered ? ((float) availableWidth - elli.getAdvance()) * 0.5f
                  : elli.isLeftToRight() && !right ? 0.0f : (float) availableWidth - elli.getAdvance()), baseline);
              return;
            }

            // Ordinary line: wrapping stops at the next newline, and reaching it moves nlIndex on
            // to the following newline.
            TextLayout textLayout = measurer.nextLayout(
                (float) availableWidth, nlIndex, false);
            if (textLayout == null)
              return;
            if (measurer.getPosition() == nlIndex) {
              nlIndex = v.text.indexOf('\n', nlIndex + 1);
              if (nlIndex == -1)
                nlIndex = v.text.length();
            }
            y += textLayout.getAscent();
            // Centring example: 96 available and an advance of 40 give an x offset of 28.
            float x1 = centered ? ((float) availableWidth - textLayout.getAdvance()) * 0.5f
                : textLayout.isLeftToRight() && !right ? 0.0f : (float) availableWidth - textLayout.getAdvance();
            float dy = textLayout.getDescent() + textLayout.getLeading();
            textLayout.draw(g2d, x + x1, y);
            y += dy;
            if (flagged)
              break;
          }
        } finally {
          g2d.setClip(clip);
          g2d.setColor(oldColor);
        }
      }
    }

    /**
     * Follows paintIcon's wrapping steps without drawing and returns [minX, minY, maxX, maxY] of
     * the lines relative to the item's top-left. It returns null for empty text, a null
     * foreground, no room inside the insets, or text with no line after its leading newlines.
     */
    private double[] measureText(ItemContext v, FontRenderContext fontRenderContext, double availableWidth, double availableHeight) {

      boolean flagged = NodeRealizer.flagged;
      double[] shapeStructure = null;

      if (v.text.length() > 0 && v.foreground != null) {
        Insets ins = v.getInsets();
        if (ins == null)
          ins = ItemContext.DEFAULT_INSETS;

        float lastX = ins.left;
        float lastY = ins.top;
        availableWidth -= (ins.left + ins.right);
        availableHeight -= (ins.top + ins.bottom);

        if (availableWidth <= 0 || availableHeight <= 0)
          return null;

        Map fontMap = new HashMap();
        fontMap.put(TextAttribute.FONT, v.font);

        if (v.layoutSuspended)
          fontMap.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);

        LineBreakMeasurer measurer = new LineBreakMeasurer(new AttributedString(
            v.text,
            fontMap).getIterator(), fontRenderContext);

        // The ellipsis threshold here is the rounded line-metrics height minus 3.
        int vi = (int) Math.rint(v.font.getLineMetrics(v.text,
            fontRenderContext).getHeight()) - 3;

        boolean right = v.textAlign == 2;
        boolean centered = v.textAlign == 1;

        int nlIndex = v.text.indexOf('\n');
        if (nlIndex == -1)
          nlIndex = v.text.length();

        // Leading newlines only move lastY down, as in paintIcon.
        while (nlIndex <= measurer.getPosition() && measurer.getPosition() < v.text.length()) {
          TextLayout tl = measurer.nextLayout(100.0f, nlIndex + 1, false);
          lastY += tl.getAscent() + tl.getLeading() + tl.getDescent();

          nlIndex = v.text.indexOf('\n', nlIndex + 1);
          if (nlIndex == -1)
            nlIndex = v.text.length();
        }

        while (true) {
          if (measurer.getPosition() >= v.text.length())
            return shapeStructure;
          // The ellipsis test compares against the inner height, with lastY starting at the top
          // inset.
          if (availableHeight < lastY + 2 * vi) {
            // last visible line: measure with ellipsis
            TextLayout elli = new TextLayout("…", fontMap,
                fontRenderContext);
            float ew = elli.getAdvance();

            int offset = measurer.nextOffset((float) availableWidth,
                nlIndex, false);
            if (offset >= v.text.length()) {
              TextLayout tl = measurer.nextLayout((float) availableWidth);
              if (tl == null)
                return shapeStructure;
              float x1 = centered ? ((float) availableWidth - tl.getAdvance()) * 0.5f
                  : tl.isLeftToRight() && !right ? 0.0f : (float) availableWidth - tl.getAdvance();
              if (shapeStructure != null) {
                shapeStructure[0] = Math.min(shapeStructure[0], lastX + x1);
                shapeStructure[1] = Math.min(shapeStructure[1], lastY);
                shapeStructure[2] = Math.max(shapeStructure[2], lastX + x1 + tl.getAdvance());
                shapeStructure[3] = Math.max(shapeStructure[3], lastY + tl.getAscent() + tl.getDescent());
                if (!flagged)
                  return shapeStructure;
              }
              shapeStructure = new double[] { lastX + x1, lastY, lastX + x1 + tl.getAdvance(), lastY + tl.getAscent() + tl.getDescent() };
              return shapeStructure;
            }
            if (availableWidth > ew) {
              TextLayout tl = measurer.nextLayout(
                  (float) availableWidth - ew, nlIndex, false);
              if (measurer.getPosition() == nlIndex
                  && v.text.indexOf('\n', nlIndex + 1) == -1) {
                offset = v.text.length();
              }
              if (tl != null) {
                if (measurer.getPosition() < v.text.length()) {
                  float iwidth = tl.getAdvance() + elli.getAdvance();
                  float x1 = centered ? ((float) availableWidth - iwidth) * 0.5f
                      : tl.isLeftToRight() && !right ? 0.0f : (float) availableWidth - iwidth;
                  if (shapeStructure != null) {
                    shapeStructure[0] = Math.min(shapeStructure[0], lastX + x1);
                    shapeStructure[1] = Math.min(shapeStructure[1], lastY);
                    shapeStructure[2] = Math.max(shapeStructure[2], lastX + x1 + iwidth);
                    shapeStructure[3] = Math.max(shapeStructure[3], lastY + tl.getAscent() + tl.getDescent());
                    if (!flagged)
                      return shapeStructure;
                  }
                  shapeStructure = new double[] { lastX + x1, lastY, lastX + x1 + iwidth, lastY + tl.getAscent() + tl.getDescent() };
                  if (!flagged)
                    return shapeStructure;
                }
                float x1 = centered ? ((float) availableWidth - tl.getAdvance()) * 0.5f
                    : tl.isLeftToRight() && !right ? 0.0f : (float) availableWidth - tl.getAdvance();
                if (shapeStructure != null) {
                  shapeStructure[0] = Math.min(shapeStructure[0], lastX + x1);
                  shapeStructure[1] = Math.min(shapeStructure[1], lastY);
                  shapeStructure[2] = Math.max(shapeStructure[2], lastX + x1 + tl.getAdvance());
                  shapeStructure[3] = Math.max(shapeStructure[3], lastY + tl.getAscent() + tl.getDescent());
                  if (!flagged)
                    return shapeStructure;
                }
                shapeStructure = new double[] { lastX + x1, lastY, lastX + x1 + tl.getAdvance(), lastY + tl.getAscent() + tl.getDescent() };
                return shapeStructure;
              }
              float x1 = centered ? ((float) availableWidth - elli.getAdvance()) * 0.5f
                  : elli.isLeftToRight() && !right ? 0.0f : (float) availableWidth - elli.getAdvance();
              if (shapeStructure != null) {
                shapeStructure[0] = Math.min(shapeStructure[0], lastX + x1);
                shapeStructure[1] = Math.min(shapeStructure[1], lastY);
                shapeStructure[2] = Math.max(shapeStructure[2], lastX + x1 + elli.getAdvance());
                shapeStructure[3] = Math.max(shapeStructure[3], lastY + tl.getAscent() + tl.getDescent());
                if (!flagged)
                  return shapeStructure;
              }
              shapeStructure = new double[] { lastX + x1, lastY, lastX + x1 + elli.getAdvance(), lastY + tl.getAscent() + tl.getDescent() };
              return shapeStructure;
            }
            float x1 = centered ? ((float) availableWidth - elli.getAdvance()) * 0.5f
                : elli.isLeftToRight() && !right ? 0.0f : (float) availableWidth - elli.getAdvance();
            if (shapeStructure != null) {
              shapeStructure[0] = Math.min(shapeStructure[0], lastX + x1);
              shapeStructure[1] = Math.min(shapeStructure[1], lastY);
              shapeStructure[2] = Math.max(shapeStructure[2], lastX + x1 + elli.getAdvance());
              shapeStructure[3] = Math.max(shapeStructure[3], lastY + elli.getAscent() + elli.getDescent());
              if (!flagged)
                return shapeStructure;
            }
            shapeStructure = new double[] { lastX + x1, lastY, lastX + x1 + elli.getAdvance(), lastY + elli.getAscent() + elli.getDescent() };
            return shapeStructure;
          }

          TextLayout textLayout = measurer.nextLayout(
              (float) availableWidth, nlIndex, false);
          if (textLayout == null)
            return shapeStructure;
          if (measurer.getPosition() == nlIndex) {
            nlIndex = v.text.indexOf('\n', nlIndex + 1);
            if (nlIndex == -1)
              nlIndex = v.text.length();
          }
          float x1 = centered ? ((float) availableWidth - textLayout.getAdvance()) * 0.5f
              : textLayout.isLeftToRight() && !right ? 0.0f : (float) availableWidth - textLayout.getAdvance();
          // Line boxes cover ascent plus descent, while the step to the next line also includes
          // leading.
          float lineHeight = textLayout.getAscent() + textLayout.getDescent() + textLayout.getLeading();
          update:
          {
            if (shapeStructure != null) {
              shapeStructure[0] = Math.min(shapeStructure[0], lastX + x1);
              shapeStructure[1] = Math.min(shapeStructure[1], lastY);
              shapeStructure[2] = Math.max(shapeStructure[2], lastX + x1 + textLayout.getAdvance());
              shapeStructure[3] = Math.max(shapeStructure[3], lastY + textLayout.getAscent() + textLayout.getDescent());
              if (!flagged)
                break update;
            }
            shapeStructure = new double[] { lastX + x1, lastY, lastX + x1 + textLayout.getAdvance(), lastY + textLayout.getAscent() + textLayout.getDescent() };
          }
          lastY += lineHeight;
          if (flagged)
            return shapeStructure;
        }
      }
      return shapeStructure;
    }

    public Label getLayoutBoundsRaw(ItemContext v) {
      if (isRenderedRotated()) {
        Label b = computeLayoutBounds(v);
        return rotateBounds(v, b);
      } else
        return computeLayoutBounds(v);
    }

    /**
     * Uses x and y as the available space and builds the label the same way as the default
     * renderer, so its second coordinate is the content's bottom edge minus the item height.
     */
    private Label computeLayoutBounds(ItemContext v) {
      boolean flagged = NodeRealizer.flagged;

      double lastX = v.x;
      double lastY = v.y;
      double[] structure;
      measure:
      {
        if (!v.enabled) {
          structure = null;
          if (!flagged)
            break measure;
        }
        FontRenderContext frcf = ItemContext.getFontRenderContextValue();
        FontRenderContext frcValue;
        // The rotation is added to a new context whose transform comes from getTransform, a copy,
        // so the shared context is not changed.
        if (v.rotation != 0) {
          AffineTransform at = frcf.getTransform();
          at.rotate(Math.toRadians(v.rotation));
          frcValue = new FontRenderContext(
              at,
              frcf.isAntiAliased(),
              frcf.usesFractionalMetrics());
          if (flagged)
            frcValue = frcf;
        } else
          frcValue = frcf;
        structure = measureText(v, frcValue, lastX, lastY);
      }
      // Disabled items, or text that measures as nothing, give a zero-size label at the inset
      // corner.
      if (structure == null) {
        Insets ins = v.getInsets();
        if (ins == null)
          ins = ItemContext.DEFAULT_INSETS;
        return new Label(
            ins.left, ins.top - lastY,
            0.0d, 0.0d);
      } else {
        double x0 = structure[0];
        double y0 = structure[1];
        double height = structure[3] - y0;
        return new Label(
            x0, y0 + height - lastY,
            structure[2] - x0, height);
      }
    }

    public Label getTextBoundsRaw(ItemContext v) {
      if (isRenderedRotated()) {
        Label b = computeTextBounds(v);
        return rotateBounds(v, b);
      } else
        return computeTextBounds(v);
    }

    /**
     * This renderer has no icon, so its text bounds are a zero-size label at (0, -y).
     */
    private Label computeTextBounds(ItemContext v) {
      return new Label(0, -v.y, 0, 0);
    }

    /**
     * Sizes the item for its text. Type 1 wraps the text to the owner's width, types 0 and 2
     * use a single unwrapped layout; other types do nothing.
     */
    public void layoutWrapped(ItemContext n, FontRenderContext frc, byte type) {
      boolean flagged = NodeRealizer.flagged;

      switch (type) {
        case 0:
        case 2:
          break;
        case 1:
          if (n.text.length() > 0) {
            Insets ins = n.getInsets();
            if (ins == null)
              ins = ItemContext.DEFAULT_INSETS;

            // Type 1 requires the item to be a NodeLabel; with no owner the method returns without
            // sizing.
            NodeRealizer owner = ((NodeLabel) n).getOwner();
            if (owner == null)
              return;

            // The available width is the owner's width minus insets; with owner width 100 and
            // insets 2 it is 96.
            double maxWidth = owner.getWidth();
            double minHeight = 0;
            double maxHeight = Double.MAX_VALUE;

            float y = (float) (minHeight) + ins.top;
            double availableWidth = maxWidth - (ins.left + ins.right);

            if (!(availableWidth <= 0) && !(maxHeight <= 0)) {
              Map fontMap = new HashMap();
              fontMap.put(TextAttribute.FONT, n.font);

              if (n.layoutSuspended)
                fontMap.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);

              LineBreakMeasurer m = new LineBreakMeasurer(new AttributedString(
                  n.text,
                  fontMap).getIterator(), frc);

              int nlIndex = n.text.indexOf('\n');
              if (nlIndex == -1)
                nlIndex = n.text.length();

              lines:
              {
                // Leading newlines add their line heights to y, as in the wrapped painter.
                while (nlIndex <= m.getPosition() && m.getPosition() < n.text.length()) {
                  TextLayout tl = m.nextLayout(100.0f, nlIndex + 1, false);
                  y += tl.getAscent() + tl.getLeading() + tl.getDescent();

                  nlIndex = n.text.indexOf('\n', nlIndex + 1);
                  if (nlIndex == -1) {
                    nlIndex = n.text.length();
                    if (flagged)
                      break lines;
                  }
                }

                while (m.getPosition() < n.text.length()) {
                  TextLayout tl = m.nextLayout((float) availableWidth, nlIndex, false);
                  if (flagged)
                    break lines;
                  if (tl == null)
                    return;
                  if (m.getPosition() == nlIndex) {
                    nlIndex = n.text.indexOf('\n', nlIndex + 1);
                    if (nlIndex == -1)
                      nlIndex = n.text.length();
                  }
                  y += tl.getAscent() + tl.getDescent() + tl.getLeading();
                }
                // Stores the available width and the stacked height plus 2 and the bottom inset.
                // Two 15-pixel lines with insets 2 give 96 by 2 + 30 + 2 + 2 = 36.
                n.setLocation(availableWidth, y + 2.0F + ins.bottom);
              }
              if (flagged)
                break;
              return;
            }
            return;
          }
          return;
        default:
          return;
      }
      // Types 0 and 2 size the item to one unwrapped TextLayout of the whole text; empty text
      // leaves the size unchanged.
      Map fontMap = new HashMap();
      fontMap.put(TextAttribute.FONT, n.font);
      if (n.layoutSuspended)
        fontMap.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
      if (n.text.length() > 0) {
        AttributedCharacterIterator iter = new AttributedString(n.text,
            fontMap).getIterator();
        TextLayout tl = new TextLayout(iter, frc);
        tl.getAdvance();

        Insets ins = n.getInsets();
        if (ins == null)
          ins = ItemContext.DEFAULT_INSETS;

        // The width is the advance plus insets plus 3 and the height is 3 plus insets plus ascent,
        // descent and leading. Advance 50, insets 2, ascent 12, descent 3 and leading 1 give 57 by
        // 23.
        n.setLocation(tl.getAdvance() + ins.left + ins.right + 3.0F,
            3 + ins.top + ins.bottom + tl.getAscent() + tl.getDescent() + tl.getLeading());
      }
    }
  }
}
