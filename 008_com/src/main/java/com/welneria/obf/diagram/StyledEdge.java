/*
 * Implements an edge whose path, bend editing, painting, hit and intersection tests, bounds,
 * user-data copying and serialization are handed to a named set of pluggable components kept in
 * one shared static registry. The registry builds a StyleSet from a map keyed by component
 * interface class, insists on a PathCalculator and a BendHandler, and apply attaches a set to an
 * edge, runs its install hook and calls styleChanged. Each edge holds one StyleSet reference; the
 * overridden painting, testing and bounds methods fetch one component from it and use the
 * AbstractEdge behaviour when that slot is null. The edge also carries a lazily created attribute
 * map and an opaque userData object, written by writeState and read by readState together with the
 * style name.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.diagram.util.ListCell;
import com.welneria.obf.diagram.io.CorruptDataException;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class StyledEdge extends AbstractEdge implements Canvas {
  /**
   * Shared by every StyledEdge; the String constructor, setStyle and readState resolve style names
   * here, so a style registered once is visible to all edges.
   */
  static final StyleRegistry registry = new StyleRegistry();

  public static StyleRegistry getRegistry() {
    return registry;
  }

  public static final class StyleRegistry {
    /**
     * Used by the no-argument and copy constructors; it is not put into styles, so lookup, apply
     * and getNames don't see it unless a style with that name is registered separately.
     */
    private StyleSet defaultStyle = new StyleSet("DEFAULT");
    Map styles = new HashMap();
    /**
     * Live read-only view of the keys of styles: it reflects later register and unregister calls,
     * and callers cannot change the registry through it.
     */
    Set styleNames = Collections.unmodifiableSet(styles.keySet());

    private StyleRegistry() {
      defaultStyle.bendHandler = new DefaultBendHandler();
      defaultStyle.pathCalculator = new DefaultPathCalculator();
    }

    /**
     * Returns a new mutable map already holding the two mandatory components, so callers can add
     * optional ones and pass it to register without failing its checks.
     */
    public Map createDefaults() {
      Map ret = new HashMap();
      ret.put(BendHandler.class, new DefaultBendHandler());
      ret.put(PathCalculator.class, new DefaultPathCalculator());
      return ret;
    }

    /**
     * Each slot is copied out of the map by its interface class key; a missing key leaves that
     * slot null, which makes the edge use AbstractEdge behaviour for it. Registering an existing
     * name replaces its StyleSet, but edges already holding the old set keep it until apply is
     * called for them again.
     */
    public void register(String styleName, Map components) {
      StyleSet s = new StyleSet(styleName);
      s.backgroundPainter = (BackgroundPainter)components.get(BackgroundPainter.class);
      s.overlayPainter = (OverlayPainter)components.get(OverlayPainter.class);
      s.edgePainter = (EdgePainter)components.get(EdgePainter.class);
      s.connectorFactory = (ConnectorFactory)components.get(ConnectorFactory.class);
      s.labelPainter = (LabelPainter)components.get(LabelPainter.class);
      s.pathCalculator = (PathCalculator)components.get(PathCalculator.class);
      s.hitTester = (HitTester)components.get(HitTester.class);
      s.intersectionTester = (IntersectionTester)components.get(IntersectionTester.class);
      s.userDataHandler = (UserDataHandler)components.get(UserDataHandler.class);
      s.arrowPainter = (ArrowPainter)components.get(ArrowPainter.class);
      s.bendHandler = (BendHandler)components.get(BendHandler.class);
      s.boundsUpdater = (BoundsUpdater)components.get(BoundsUpdater.class);
      s.boundsHandler = (BoundsHandler)components.get(BoundsHandler.class);
      s.installHandler = (InstallHandler)components.get(InstallHandler.class);
      s.uninstallHandler = (UninstallHandler)components.get(UninstallHandler.class);
      // Checked only after all slots are read, but before put, so a map lacking either mandatory
      // component throws and the registry stays unchanged.
      if (s.pathCalculator == null) throw new IllegalArgumentException("Need PathCalculator instance!");
      if (s.bendHandler == null) throw new IllegalArgumentException("Need BendHandler instance!");
      styles.put(styleName, s);
    }

    /**
     * The class is compared by identity, so passing an implementation class or a subinterface
     * returns null, just as an unknown style name or an empty slot does.
     */
    public Object lookup(String styleName, Class componentClass) {
      StyleSet s = (StyleSet)styles.get(styleName);
      if(s != null) {
        if(componentClass == BackgroundPainter.class)
          return s.backgroundPainter;
        if(componentClass == OverlayPainter.class)
          return s.overlayPainter;
        if(componentClass == EdgePainter.class)
          return s.edgePainter;
        if(componentClass == ConnectorFactory.class)
          return s.connectorFactory;
        if(componentClass == LabelPainter.class)
          return s.labelPainter;
        if(componentClass == PathCalculator.class)
          return s.pathCalculator;
        if(componentClass == HitTester.class)
          return s.hitTester;
        if(componentClass == IntersectionTester.class)
          return s.intersectionTester;
        if(componentClass == UserDataHandler.class)
          return s.userDataHandler;
        if(componentClass == ArrowPainter.class)
          return s.arrowPainter;
        if(componentClass == BendHandler.class)
          return s.bendHandler;
        if(componentClass == BoundsUpdater.class)
          return s.boundsUpdater;
        if(componentClass == BoundsHandler.class)
          return s.boundsHandler;
        if(componentClass == InstallHandler.class)
          return s.installHandler;
        if(componentClass == UninstallHandler.class)
          return s.uninstallHandler;
      }
      return null;
    }

    StyleSet getDefaultStyle() {return defaultStyle;}

    /**
     * A name that is not registered throws IllegalArgumentException. Applying the set the edge
     * already holds returns at once, so the install hook and styleChanged run only on an actual
     * change; the previous style's uninstall handler is not called here.
     */
    public void apply(StyledEdge styledAE, String styleName) {
      StyleSet s = (StyleSet)styles.get(styleName);
      if(s != null) {
        if (styledAE.style == s) return;
        styledAE.style = s;
        // The new set is assigned before install runs, so the handler already sees the edge using
        // the new style.
        if(styledAE.style.installHandler != null) styledAE.style.installHandler.install(styledAE);
        styledAE.styleChanged();
        if(!Flags.active) return;
      }
      throw new IllegalArgumentException();
    }

    public Set getNames() {return styleNames;}

    /**
     * Edges still holding the removed set keep using it; only later lookups and applies by that
     * name fail.
     */
    public void unregister(String styleName) {
      styles.remove(styleName);
    }
  }

  /**
   * A fixed name plus one mutable slot per component interface; register fills the slots and the
   * edge's private getters read them directly.
   */
  static final class StyleSet {
    StyleSet(String name) { this.name = name; }

    final String name;

    ConnectorFactory connectorFactory;
    BoundsUpdater boundsUpdater;
    BoundsHandler boundsHandler;
    BackgroundPainter backgroundPainter;
    OverlayPainter overlayPainter;
    EdgePainter edgePainter;
    LabelPainter labelPainter;
    PathCalculator pathCalculator;
    ArrowPainter arrowPainter;
    BendHandler bendHandler;
    IntersectionTester intersectionTester;
    UserDataHandler userDataHandler;
    HitTester hitTester;
    InstallHandler installHandler;
    UninstallHandler uninstallHandler;
  }

  /**
   * Non-null once construction completes: the constructors set the default set, a registered one
   * or the source edge's set, and every delegating method dereferences it without a check.
   */
  private StyleSet style;
  private Object userData;

  /**
   * Created lazily by setAttribute and set back to null by removeAttribute when it empties, so
   * null and empty both mean no attributes; writeState picks format 0 in either case.
   */
  private Map attributes;

  public StyledEdge() {

    style = registry.getDefaultStyle();
  }

  /**
   * Throws IllegalArgumentException for an unregistered name, because apply rejects it.
   */
  public StyledEdge(String styleName) {
    registry.apply(this, styleName);
  }

  /**
   * Copy constructor: a StyledEdge source passes its style, attributes and user data through
   * copyFrom, any other edge gets the default style; copyValues then copies the AbstractEdge state
   * in both cases.
   */
  public  StyledEdge(AbstractEdge ae) {
    if(ae instanceof StyledEdge) {
      copyFrom((StyledEdge)ae);
      if(Flags.active) style = registry.getDefaultStyle();
    }
    else style = registry.getDefaultStyle();
    super.copyValues(ae);

  }

  public void setAttribute(String name, Object attribute) {
    if(attributes == null) attributes = new HashMap();
    attributes.put(name, attribute);
  }

  public Object getAttribute(String name) {
    if(attributes == null) return null;
    return attributes.get(name);
  }

  public Set getAttributeNames() {
    if(attributes == null) return Collections.EMPTY_SET;
    // The returned set holds Map.Entry objects (name and value pairs) rather than bare names; it
    // is read-only but follows later changes to the map.
    return Collections.unmodifiableSet(attributes.entrySet());
  }

  public void removeAttribute(String name) {
    if(attributes == null) return;
    attributes.remove(name);
    // Going back to null keeps the null-means-empty rule that getAttribute, getAttributeNames and
    // writeState rely on.
    if(attributes.size() == 0) attributes = null;
  }

  public Object getUserData() {
    return userData;
  }

  public void setUserData(Object userData) {
    this.userData = userData;
  }

  public Canvas getRenderer() {
    // The edge serves as its own Canvas only when its style has a ConnectorFactory, because create
    // just forwards to that factory and otherwise returns null.
    if (style.connectorFactory != null) return this;
    return null;
  }

  public HitInfo2 create(GraphComponent graphComponent, double x, double y, HitInfo hitInfo0) {
    if(style.connectorFactory != null) return style.connectorFactory.create(this, graphComponent, x, y, hitInfo0);
    return null;
  }

  /**
   * Shares the source's StyleSet instead of copying it, and runs its install hook on this edge
   * before attributes and user data arrive. Attribute values are copied by reference into this
   * edge's own map. When the style has a UserDataHandler, its copy method receives the source
   * edge, the source's user data and this edge; without one the same userData object is shared.
   */
  private void copyFrom(StyledEdge other) {
    style = other.style;
    if(attributes != null) attributes.clear();
    if(style.installHandler != null) style.installHandler.install(this);
    if(other.attributes != null && other.attributes.size() > 0) {
      if(attributes == null) attributes = new HashMap();
      attributes.putAll(other.attributes);
    }
    if(getUserDataHandler() != null) {
      userData = getUserDataHandler().copy(other, other.userData, this);
      if (!Flags.active) return;
    }
    userData = other.userData;
  }

  public interface InstallHandler {
    void install(AbstractEdge ae);
  }

  public interface UninstallHandler {
    void uninstall(AbstractEdge ae);
  }

  public interface ConnectorFactory {
    public HitInfo2 create(AbstractEdge ae, GraphComponent graphComponent, double x, double y, HitInfo hitInfo0);
  }

  public interface PathCalculator {
    public byte calculatePath(AbstractEdge ae, BendList bendList, GeneralPath gp, Point2D src, Point2D trg);
  }

  public interface ArrowPainter {
    /**
     * isSrc selects the end being drawn: paintSourceArrow passes true and paintTargetArrow false.
     */
    public void paintArrows(AbstractEdge ae, BendList bendList, GeneralPath gp, Graphics2D g, boolean isSrc);
  }

  public interface BendHandler {
    public void addBend(AbstractEdge ae, BendList bendList, Bend lb, Bend nb, int type);
    public Bend removeBend(AbstractEdge ae, BendList bendList, Bend bend);
    public Bend insertBend(AbstractEdge ae, BendList bendList, double x, double y, Bend nb, int type);
    public Bend findBend(AbstractEdge ae, BendList bendList, double x, double y);
    public void moveBend(AbstractEdge ae, BendList bendList, Bend bend, double x, double y);
    /**
     * getBendCount returns this value, and removeExcessBends deletes trailing bends while the edge
     * holds more than it.
     */
    public int countBends(AbstractEdge ae);
  }

  public interface BackgroundPainter {
    public void paint(AbstractEdge ae, BendList bendList, GeneralPath gp, Graphics2D g);
  }

  public interface OverlayPainter {
    public void paintOverlay(AbstractEdge ae, Graphics2D g2d);
  }

  public interface EdgePainter {
    /**
     * Both methods receive the result of useSelectionStyle; paint calls paintShadow and
     * paintSelection calls paint.
     */
    public void paintShadow(AbstractEdge ae, BendList bendList, GeneralPath gp, Graphics2D g, boolean isSourceSelected);
    public void paint(AbstractEdge ae, BendList bendList, GeneralPath gp, Graphics2D g2d, boolean isSelected);
  }

  /**
   * Called from updateBounds after a dirty path has been rebuilt, with this edge's bends and path.
   */
  public interface BoundsHandler {
    public void updateBounds(AbstractEdge ae, BendList bendList, GeneralPath gp, Bounds bounds);
  }

  /**
   * Called from computeBounds with the caller's rectangle, before any base bounds are added.
   */
  public interface BoundsUpdater {
    public void computeBounds(AbstractEdge ae, BendList bendList, GeneralPath gp, Rectangle2D bounds);
  }

  public interface LabelPainter {
    public void paintLabels(AbstractEdge ae, BendList bendList, GeneralPath gp, Graphics2D g);
  }

  public interface IntersectionTester {
    public boolean intersects(AbstractEdge ae, BendList bendList, GeneralPath gp, Rectangle2D rect, boolean isFull);
  }

  public interface HitTester {
    public boolean contains(AbstractEdge ae, BendList bendList, GeneralPath gp, double x, double y);
    public int hitTest(AbstractEdge ae, BendList bendList, GeneralPath gp, double x, double y);
  }

  public interface UserDataHandler {
    /**
     * writeState calls write right after a true flag and readState calls read at the same point,
     * so the two must consume exactly the same bytes or the rest of the stream is misread.
     */
    public void write(AbstractEdge ae, Object obj, ObjectOutputStream out) throws IOException;
    public Object read(AbstractEdge ae, ObjectInputStream in) throws IOException;
    public Object copy(AbstractEdge source, Object obj, AbstractEdge target);
  }

  public void computeBounds(Rectangle2D rect) {
    boolean active = Flags.active;
    // When a BoundsUpdater is present it fills the rectangle first; with Flags.active false that
    // result is final and the base bounds and bend points below are skipped.
    BoundsUpdater updater = getBoundsUpdater();
    if(updater != null) {
      updater.computeBounds(this, bends, path, rect);
      if(!active) return;
    }
    super.computeBounds(rect);
    // a selected edge includes all of its bends, otherwise only the selected ones
    if(isSelected()) {
      ListCell lc = bends.firstCell();
      do {
        // The end of the bend list returns from the method, so for a selected edge the
        // selected-bend loop below is not reached.
        if(lc == null) return;
        Bend bend = (Bend)lc.getValue();
        rect.add(bend.getX(), bend.getY());
        lc = lc.next();
      } while(!active);
    }
    for(ListCell lc = bends.firstCell(); lc != null; lc = lc.next()) {
      Bend bend = (Bend)lc.getValue();
      if(bend.isSelected()) rect.add(bend.getX(), bend.getY());
      if (active) break;
    }
  }

  /**
   * Bend editing goes straight to the BendHandler without a null check: register rejects styles
   * without one and the default style is built with one.
   */
  public void addBend(Bend a, Bend b, int type) {
    getBendHandler().addBend(this, bends, a, b, type);
  }

  public Bend removeBend(Bend a) {
    return getBendHandler().removeBend(this, bends, a);
  }

  public AbstractEdge createCopy(AbstractEdge ae) {
    return new StyledEdge(ae);
  }

  public Bend insertBend(double x, double y, Bend nb, int type) {
    return getBendHandler().insertBend(this, bends, x, y, nb, type);
  }

  protected void paintBackground(Graphics2D g) {
    BackgroundPainter painter = getBackgroundPainter();
    if(painter != null) {
      painter.paint(this, bends, path, g);
      if(!Flags.active) return;
    }
    super.paintBackground(g);
  }

  protected void paintDecorations(Graphics2D g) {
    OverlayPainter dpainter = getOverlayPainter();
    if(dpainter != null) {
      dpainter.paintOverlay(this, g);
      if(!Flags.active) return;
    }
    super.paintDecorations(g);
  }

  public void moveBend(Bend a, double x, double y) {
    getBendHandler().moveBend(this, bends, a, x, y);
  }

  public Bend findBend(double x, double y) {
    return getBendHandler().findBend(this, bends, x, y);
  }

  public void updateBounds(Bounds bounds) {
    BoundsHandler b = getBoundsHandler();
    if(b != null) {
      // The path is rebuilt first only when dirty, so the handler measures current geometry
      // without extra recomputation.
      if (isDirty()) updatePath();
      b.updateBounds(this, bends, path, bounds);
      if(!Flags.active) return;
    }
    super.updateBounds(bounds);
  }

  private final BoundsHandler getBoundsHandler() {
    return style.boundsHandler;
  }

  private final EdgePainter getEdgePainter() {
    return style.edgePainter;
  }

  private final OverlayPainter getOverlayPainter() {
    return style.overlayPainter;
  }

  private final BackgroundPainter getBackgroundPainter() {
    return style.backgroundPainter;
  }

  private final HitTester getHitTester() {
    return style.hitTester;
  }

  private final IntersectionTester getIntersectionTester() {
    return style.intersectionTester;
  }

  private final BendHandler getBendHandler() {
    return style.bendHandler;
  }

  private final PathCalculator getPathCalculator() {
    return style.pathCalculator;
  }

  private BoundsUpdater getBoundsUpdater() {
    return style.boundsUpdater;
  }

  private LabelPainter getLabelPainter() {
    return style.labelPainter;
  }

  private final UserDataHandler getUserDataHandler() {
    return style.userDataHandler;
  }

  private final ArrowPainter getArrowPainter() {
    return style.arrowPainter;
  }

  /**
   * Every style has a PathCalculator, so there is no fallback; the calculator receives this edge's
   * bends and path fields with the two endpoints, and its byte result is returned unchanged.
   */
  protected byte calculatePath(Point2D src, Point2D trg) {
    return getPathCalculator().calculatePath(this, bends, path, src, trg);
  }

  public void paint(Graphics2D g2d) {
    // Bit 1 of stateFlags stops all painting before anything else; bit 2 is tested only after a
    // dirty path has been rebuilt.
    if((stateFlags & 1) == 0) return;
    if (isDirty()) updatePath();
    if((stateFlags & 2) == 0) return;
    EdgePainter ep = getEdgePainter();
    if(ep != null) {
      // With an EdgePainter, paint draws only the shadow; the painter's paint method is called
      // from paintSelection instead.
      boolean isSourceSelected = useSelectionStyle(this, g2d);
      ep.paintShadow(this, bends, path, g2d, isSourceSelected);
      if(!Flags.active) return;
    }
    super.paint(g2d);
  }

  protected void paintLabels(Graphics2D g2d) {
    LabelPainter lp = getLabelPainter();
    if(lp != null) {
      lp.paintLabels(this, bends, path, g2d);
      if(!Flags.active) return;
    }
    super.paintLabels(g2d);
  }

  protected void paintSourceArrow(Graphics2D g2d) {
    ArrowPainter ap = getArrowPainter();
    if(ap != null) {
      ap.paintArrows(this, bends, path, g2d, true);
      if(!Flags.active) return;
    }
    super.paintSourceArrow(g2d);
  }

  protected void paintTargetArrow(Graphics2D g2d) {
    ArrowPainter ap = getArrowPainter();
    if(ap != null) {
      ap.paintArrows(this, bends, path, g2d, false);
      if(!Flags.active) return;
    }
    super.paintTargetArrow(g2d);
  }

  public void paintSelection(Graphics2D g2d) {
    if((stateFlags & 1) == 0) return;
    EdgePainter p = getEdgePainter();
    // Unlike paint, the path is rebuilt and bit 2 tested only when an EdgePainter exists; without
    // one the base paintSelection runs right after the bit 1 check.
    if(p != null) {
      if (isDirty()) updatePath();
      if((stateFlags & 2) == 0) return;
      boolean isSourceSelected = useSelectionStyle(this, g2d);
      p.paint(this, bends, path, g2d, isSourceSelected);
      if(!Flags.active) return;
    }
    super.paintSelection(g2d);
  }

  public int getBendCount() {
    return getBendHandler().countBends(this);
  }

  /**
   * Removes the last bend repeatedly while the edge holds more bends than the BendHandler reports,
   * e.g. 5 bends and a count of 3 removes two; a null result from removeBend ends the loop, so a
   * handler that refuses removal cannot make it spin.
   */
  public void removeExcessBends() {
    while(numberOfBends() > getBendCount() && getBendHandler().removeBend(this, bends, lastBend()) != null);
  }

  public boolean contains(double x, double y) {
    HitTester ht = getHitTester();
    // A HitTester, when present, fully replaces the base test here and the base method is not
    // consulted.
    if(ht != null) return ht.contains(this, bends, path, x, y);
    return super.contains(x, y);
  }

  public int hitTest(double x, double y) {
    HitTester ht = getHitTester();
    if(ht != null) return ht.hitTest(this, bends, path, x, y);
    return super.hitTest(x, y);
  }

  public boolean intersects(Rectangle2D rect, boolean isFull) {
    IntersectionTester itester = getIntersectionTester();
    if(itester != null) return itester.intersects(this, bends, path, rect, isFull);
    return super.intersects(rect, isFull);
  }

  void notifyRemoved() {
    // Runs the current style's uninstall hook; the matching install hook runs in apply and
    // copyFrom.
    if(style.uninstallHandler != null) style.uninstallHandler.uninstall(this);
  }

  public void setStyle(String styleName) {
    // Same rules as the String constructor: an unknown name throws, and the current style's
    // uninstall handler is not run.
    registry.apply(this, styleName);
  }

  public String getStyleName() {
    return style.name;
  }

  public void readState(ObjectInputStream in) throws IOException, ClassNotFoundException {
    boolean active = Flags.active;
    // The first byte is the format written by writeState: 0 holds the base state, the style name
    // and optional user data, 1 adds an attribute count and key/value pairs; any other byte throws
    // CorruptDataException. super.readState runs first because writeState writes the base state
    // before the style name.
    switch(in.readByte()) {
      case 0: {
        super.readState(in);
        // apply throws IllegalArgumentException if the stored style name is not registered here,
        // so styles must be registered before edges are loaded.
        registry.apply(this, (String)in.readObject());
        // A true flag means user data follows; without a UserDataHandler those bytes cannot be
        // skipped, so the stream is reported as corrupt.
        if(in.readBoolean()) {
          if(getUserDataHandler() != null) {
            userData = getUserDataHandler().read(this, in);
            if (!active) break;
          }
          throw new CorruptDataException("No UserDataHandler registered to read userData!");
        }
        break;
      }
      case 1: {
        super.readState(in);
        registry.apply(this, (String)in.readObject());
        readUserData:
        if(in.readBoolean()) {
          if(getUserDataHandler() != null) {
            userData = getUserDataHandler().read(this, in);
            if (!active) break readUserData;
          }
          throw new CorruptDataException("No UserDataHandler registered to read userData!");
        }
        // That many key/value object pairs follow. An existing map is cleared first, so loaded
        // attributes replace the current ones rather than merge; a count of 0 leaves an empty but
        // non-null map.
        int sz = in.readInt();
        if(attributes == null) {
          attributes = new HashMap();
          if(active) attributes.clear();
        }
        else attributes.clear();

        int i = 0;
        do {
          if(i >= sz) return;
          attributes.put(in.readObject(), in.readObject());
          i++;
        } while(!active);
      }
      default:
        throw new CorruptDataException();
    }
  }

  public void writeState(ObjectOutputStream out) throws IOException {
    boolean active = Flags.active;

    // format 0 carries no attributes, format 1 appends them after the user data
    if(attributes == null || attributes.size() == 0) {
      out.writeByte(0);
      super.writeState(out);
      out.writeObject(style.name);
      // The boolean tells readState whether user data follows; the handler alone writes the data
      // itself.
      if(getUserDataHandler() != null) {
        out.writeBoolean(true);
        getUserDataHandler().write(this, userData, out);
        if (!active) return;
      }
      out.writeBoolean(false);
      if (!active) return;
    }
    out.writeByte(1);
    super.writeState(out);
    out.writeObject(style.name);
    if(getUserDataHandler() != null) {
      out.writeBoolean(true);
      getUserDataHandler().write(this, userData, out);
      if (active) out.writeBoolean(false);
    }
    else out.writeBoolean(false);

    // Each entry is written key first, then value, the order in which readState's
    // put(readObject(), readObject()) reads them back.
    out.writeInt(attributes.size());
    for(Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry)i.next();
      out.writeObject(entry.getKey());
      out.writeObject(entry.getValue());
      if (active) break;
    }
  }
}
