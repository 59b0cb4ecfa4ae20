package app.layout3;

import java.awt.Graphics2D;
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

import app.export.InvalidFormatException;
import app.linked.ListCell;

/**
 * Edge realizer that delegates painting, hit testing, bends and user-data serialization to the
 * handlers of a style in the shared registry. Optional handlers fall back to the superclass. The
 * bend handler and path calculator are called without a null check.
 */
public class StyledNode extends EdgeRealizer implements InteractionFactory {

	private Object userData;
	private Map userDataMap;
	private StyleDefinition providers;
	/**
	 * One registry shared by all instances.
	 */
	static final StyleRegistry registry;

	static {
		registry = new StyleRegistry(null);
	}

	public static StyleRegistry getRegistry() {
		return registry;
	}

	/**
	 * Creates a new instance of StyledNode using the default style.
	 */
	public StyledNode() {
		// The default definition is one shared object. It carries only the bend handler and the
		// path calculator.
		providers = getRegistry().getDefaultStyle();
	}

	/**
	 * Creates a new instance of StyledNode, using the provided style.
	 * <p>
	 * A style must have been registered with name <code>styleName</code> prior
	 * to calling this method.
	 * </p>
	 * This instance's style can be changed afterwards by calling
	 * {@link #setStyleName}.
	 */
	public StyledNode(String styleName) {
		// Throws IllegalArgumentException when no style of that name is registered.
		getRegistry().applyStyle(this, styleName);
	}

	/**
	 * Creates an instance of StyledNode that represents a copy of
	 * <code>edge</code>.
	 * <p>
	 * If <code>edge</code> is a StyledNode, its style, user data and user
	 * object are copied. Otherwise, the default style is applied.
	 * </p>
	 */
	public StyledNode(final EdgeRealizer edge) {
		// State is copied before super.copyFrom, so the style's updater runs before the superclass
		// state is taken over.
		if (edge instanceof StyledNode) {
			copyState((StyledNode) edge);
			if (NodeRealizer.debugFlag) {
				providers = getRegistry().getDefaultStyle();
			}
		} else {
			providers = getRegistry().getDefaultStyle();
		}
		super.copyFrom(edge);
	}

	/**
	 * Sets application specific data attached to this edge.
	 * 
	 * @param key
	 *            the key of the data to be set.
	 * @param value
	 *            the value the object that is described by the key
	 */
	public void setUserData(String key, Object value) { 
		// The map is created lazily and dropped again once empty, so null means no entries.
		if (userDataMap == null) {
			userDataMap = new HashMap();
		}
		userDataMap.put(key, value);
	}

	/**
	 * Gets application specific data attached to this edge.
	 * 
	 * @return An instance of Object that has been set by a previous call to
	 *         {@link #setUserData(java.lang.String, java.lang.Object)}
	 */
	public Object getUserData(String key) {
		if (userDataMap == null) {
			return null;
		}
		return userDataMap.get(key);
	}

	/**
	 * Returns a set containing all key, value pairs added to this instance with
	 * {@link #setUserData(java.lang.String, java.lang.Object)}.
	 */
	public Set getUserDataEntries() {
		if (userDataMap == null) {
			// Returns an empty set, never null. Neither result can be modified.
			return Collections.EMPTY_SET;
		}
		return Collections.unmodifiableSet(userDataMap.entrySet());
	}

	/**
	 * Removes a key, value pair added to this instance with
	 * {@link #setUserData(java.lang.String, java.lang.Object)}.
	 */
	public void removeUserData(String key) {
		if (userDataMap != null) {
			userDataMap.remove(key);
			// Dropping the empty map lets writeState use the shorter version 0 format.
			if (userDataMap.size() == 0) {
				userDataMap = null;
			}
		}
	}

	/**
	 * Gets application specific data attached to this edge.
	 * 
	 * @return An instance of Object that has been set by a previous call to
	 *         {@link #setUserObject(java.lang.Object)}
	 */
	public Object getUserObject() {
		return userData;
	}

	/**
	 * Sets application specific data attached to this edge.
	 * <p>
	 * If an {@link ej} is registered, its copy method is called by
	 * the copy constructor.
	 * </p>
	 * 
	 * @param object
	 *            the new user object
	 */
	public void setUserObject(Object object) {
		userData = object;
	}

	/**
	 * Returns <code>this</code> if an {@link ea} is registered, otherwise
	 * <code>null</code>.
	 */
	public InteractionFactory getEditor() {
		return providers.layoutProvider != null ? this : null;
	}

	public Interaction create(Canvas canvas, double x, double y, Hit hit) {
		if (providers.layoutProvider != null) {
			return providers.layoutProvider.layout(this, canvas, x, y, hit);
		}
		return null;
	}

	private void copyState(StyledNode state) {
		// The style definition is shared by reference. The updater runs after the old entries are
		// cleared but before the source entries are copied in.
		providers = state.providers;
		if (userDataMap != null) {
			userDataMap.clear();
		}
		if (providers.nodeUpdater != null) {
			providers.nodeUpdater.update(this);
		}
		if (state.userDataMap != null && state.userDataMap.size() > 0) {
			if (userDataMap == null) {
				userDataMap = new HashMap();
			}
			// This edge gets its own map, so later puts on either edge don't show in the other.
			// Keys and values themselves are shared.
			userDataMap.putAll(state.userDataMap);
		}
		if (getUserDataHandler() != null) {
			// With a user data handler, the user object comes from its copy method. Otherwise the
			// same object is shared.
			userData = getUserDataHandler().copy(state, state.userData, this);
		} else {
			userData = state.userData;
		}
	}

	/**
	 * Adds the bends of this edge to the provided rectangle, unless a
	 * registered {@link ei} does the work.
	 */
	public void expandBounds(Rectangle2D rect) {
		boolean dbg = NodeRealizer.debugFlag;
		// A registered bounds expander replaces the bend handling below.
		ei exp = getBoundsExpander();
		if (exp != null) {
			exp.expand(this, bends, path, rect);
			if (!dbg) {
				return;
			}
		}
		super.expandBounds(rect);
		// With expandsAllBends every bend is added. Otherwise only bends marked as included are
		// added.
		if (expandsAllBends()) {
			ListCell lp = bends.getHead();
			do {
				if (lp == null) {
					return;
				}
				Bend bend = (Bend) lp.getValue();
				rect.add(bend.getX(), bend.getY());
				lp = lp.getNext();
			} while (!dbg);
		}
		for (ListCell lp = bends.getHead(); lp != null; lp = lp.getNext()) {
			Bend bend = (Bend) lp.getValue();
			if (bend.isIncluded()) {
				rect.add(bend.getX(), bend.getY());
			}
			if (dbg) {
				return;
			}
		}
	}

	/**
	 * Inserts the bend <code>nb</code> into <code>bends</code> relative to
	 * <code>bb</code>, using the registered bend handler.
	 * 
	 * @param bb
	 *            the reference bend
	 * @param nb
	 *            the bend to be inserted
	 * @param i
	 *            determines where the bend nb will be inserted
	 */
	public void insertBend(final Bend bb, Bend nb, int i) {
		// The bend handler is never null: both the default style and addStyle guarantee it.
		getStyleHandler().insertBend(this, bends, bb, nb, i);
	}

	/**
	 * Removes the bend <code>bb</code> from <code>bends</code>, using the
	 * registered bend handler.
	 * 
	 * @return <code>bb</code> if it has been removed. <code>null</code> if
	 *         <code>bb</code> has not been removed.
	 */
	public Bend removeBend(Bend bb) {
		return getStyleHandler().removeBend(this, bends, bb);
	}

	public EdgeRealizer createCopy(EdgeRealizer edge) {
		return new StyledNode(edge);
	}

	/**
	 * Inserts a new bend at the given coordinate <code>nx</code>, <code>ny</code>.
	 * Insert position may vary depending on the style managed.
	 */
	public Bend addBend(double nx, double ny, Bend apb, int alt) {
		return getStyleHandler().addBend(this, bends, nx, ny, apb, alt);
	}

	/**
	 * Renders the decorations of this edge using the registered {@link du},
	 * if any.
	 */
	protected void paintNodeBackground(Graphics2D gfx) {
		du nbp = getBackgroundPainter();
		if (nbp != null) {
			nbp.paintBackground(this, bends, path, gfx);
			if (!NodeRealizer.debugFlag) {
				return;
			}
		}
		super.paintNodeBackground(gfx);
	}

	/**
	 * Renders the label of this edge using the registered {@link ed}, if any.
	 */
	protected void paintNodeLabel(Graphics2D gfx) {
		ed lp = getLabelPainter();
		if (lp != null) { 
			lp.paintLabel(this, gfx);					
			if (!NodeRealizer.debugFlag) {
				return;
			}
		}
		super.paintNodeLabel(gfx);
	}

	/* 
	* Moves the bend <code>bb</code> to location <code>nx</code>,
	* <code>ny</code>, using the registered bend handler.
	*/
	public void moveBend(Bend bb, double nx, double ny) {
		getStyleHandler().moveBend(this, bends, bb, nx, ny);
	}

	/**
	 * Returns the bend found by the registered bend handler at
	 * <code>nx</code>, <code>ny</code>.
	 */
	public Bend findBend(double nx, double ny) {
		return getStyleHandler().findBend(this, bends, nx, ny);
	}

	public void retain(LineJumpPath jumpPath) {
		dx nr = getRetainer();
		if (nr != null) {
			// A dirty edge is refreshed first, so the retainer works on current bends and path.
			if (isDirty()) {
				refresh();
			}
			nr.retain(this, bends, path, jumpPath);
			if (!NodeRealizer.debugFlag) {
				return;
			}
		}
		super.retain(jumpPath);
	}

	private final dx getRetainer() {
		return providers.retainer;
	}

	private final ee getEdgePainter() {
		return providers.edgePainter;
	}

	private final ed getLabelPainter() {
		return providers.labelPainter;
	}

	private final du getBackgroundPainter() {
		return providers.backgroundPainter;
	}

	private final dy getHitTester() {
		return providers.hitTester;
	}

	private final ec getRectangleHitTester() {
		return providers.rectangleHitTester;
	}

	private final dv getStyleHandler() {
		return providers.styleHandler;
	}

	private final ef getPathCalculator() {
		return providers.pathCalculator;
	}

	private ei getBoundsExpander() {
		return providers.boundsExpander;
	}

	private eg getOverlayPainter() {
		return providers.overlayPainter;
	}

	private final ej getUserDataHandler() {
		return providers.userDataHandler;
	}

	private final dw getDecorationPainter() {
		return providers.decorationPainter;
	}
	/**
	 * Determines, on which side of the path the point <code>q</code> is,
	 * using the registered path calculator.
	 * 
	 * @param q
	 *            the point to determine the side of.
	 */
	protected byte getSegmentSide(Point2D q, Point2D location) { 
		// The path calculator is required by addStyle and set in the default style.
		return getPathCalculator().getSide(this, bends, path, q, location);
	}

	/**
	 * Paints this edge, together with highlight feedback if wanted.
	 * 
	 * @param gfx
	 *            the Graphics2D context to be used
	 * @see EdgeRealizer#paintBackground(Graphics2D)
	 * @see EdgeRealizer#paintForeground(Graphics2D)
	 */
	public void paintBackground(Graphics2D gfx) {
		// Refresh happens whenever bit 0x1 is set, even if bit 0x2 then stops the painting.
		if ((flags & 1) == 0) {
			return;
		}
		if (isDirty()) {
			refresh();
		}
		if ((flags & 2) == 0) {
			return;
		}
		ee pp = getEdgePainter();
		if (pp != null) {
			boolean b = isHighlighted(this, gfx);
			pp.paint(this, bends, path, gfx, b);
			if (!NodeRealizer.debugFlag) {
				return;
			}
		}
		super.paintBackground(gfx);
	}

	protected void paintOverlay(Graphics2D gfx) {
		eg nop = getOverlayPainter();
		if (nop != null) {
			nop.paint(this, bends, path, gfx);
			if (!NodeRealizer.debugFlag) {
				return;
			}
		}
		super.paintOverlay(gfx);
	}

	protected void paintSelection(Graphics2D gfx) {
		dw dp = getDecorationPainter();
		if (dp != null) {
			dp.paintDecoration(this, bends, path, gfx, true);
			if (!NodeRealizer.debugFlag) {
				return;
			}
		}
		super.paintSelection(gfx);
	}

	protected void paintFrontDecorations(Graphics2D gfx) {
		dw dp = getDecorationPainter();
		if (dp != null) {
			dp.paintDecoration(this, bends, path, gfx, false);
			if (!NodeRealizer.debugFlag) {
				return;
			}
		}
		super.paintFrontDecorations(gfx);
	}

	public void paintForeground(Graphics2D gfx) {
		if ((flags & 1) == 0) {
			return;
		}
		// Unlike paintBackground, refresh happens here only when an edge painter is registered.
		ee pp = getEdgePainter();
		if (pp != null) {
			if (isDirty()) {
				refresh();
			}
			if ((flags & 2) == 0) {
				return;
			}
			boolean b = isHighlighted(this, gfx);
			pp.paintSegments(this, bends, path, gfx, b);
			if (!NodeRealizer.debugFlag) {
				return;
			}
		}
		super.paintForeground(gfx);
	}

	/**
	 * Returns the bend count that the registered bend handler reports for
	 * this edge.
	 */
	public int getPathCount() {
		return getStyleHandler().getSize(this);
	}
/**
 * Removes the last bend until the bend count no longer exceeds {@link #getPathCount()}
 * or the bend handler does not remove it.
 */
	public void trimPath() {
		// The loop stops as soon as the handler refuses a removal, so a handler returning null
		// can't loop forever.
		while (getBendCount() > getPathCount()) {
			if (getStyleHandler().removeBend(this, bends, getLastBend()) == null) {
				break;
			}
		}
	}

	public boolean containsPoint(double nx, double ny) {
		dy ht = getHitTester();
		if (ht != null) {
			return ht.contains(this, bends, path, nx, ny);
		}
		return super.containsPoint(nx, ny);
	}

	public int hitTestPoint(double nx, double ny) {
		dy ht = getHitTester();
		if (ht != null) {
			return ht.locate(this, bends, path, nx, ny);
		}
		return super.hitTestPoint(nx, ny);
	}

	public boolean intersects(Rectangle2D r, boolean ctr) {
		ec ht = getRectangleHitTester();
		if (ht != null) {
			return ht.intersects(this, bends, path, r, ctr);
		}
		return super.intersects(r, ctr);
	}

	/*
	* Lets the registered {@link eh}, if any, reset this edge.
	*/
	void resetState() {
		if (providers.stateResetter != null) {
			providers.stateResetter.reset(this);
		}
	}

	/**
	 * Serves as a convenience method to apply the style with the specified name to
	 * this edge instance.
	 * @param styleName the name of the style. A style must have been registered with this name
	 * prior to calling this method.
	 */
	public void setStyleName(String styleName) {
		getRegistry().applyStyle(this, styleName);
	}

	/**
	 * Returns the name of the style this edge has been given.
	 * @return the name of the style this object has been given.
	 */
	public String getStyleName() {
		return providers.name;
	}

	/*
	* Populates this instance using the specified stream, reading the data
	* written by {@link #writeState(ObjectOutputStream)} in the same order.
	* <p>
	* If a {@link ej} has been registered, this instance's
	* {@link #setUserObject(java.lang.Object) user object} will be read using
	* the registered instance.
	* </p>
	*/
	public void readState(ObjectInputStream in) throws IOException, ClassNotFoundException {
		boolean dbg = NodeRealizer.debugFlag;
		// The format is a version byte, superclass state, style name and user object flag, then
		// for version 1 an entry count and key/value pairs. It must mirror writeState.
		byte version = in.readByte();
		switch (version) {
			case 0:
				super.readState(in);
				// Throws IllegalArgumentException if the stored style name is not registered here.
				getRegistry().applyStyle(this, (String) in.readObject());
				if (in.readBoolean()) {
					if (getUserDataHandler() != null) {
						userData = getUserDataHandler().read(this, in);
						if (!dbg) {
							break;
						}
					}
					// A stored user object can't be skipped without the handler that wrote it, so
					// reading fails.
					throw new InvalidFormatException(	
							"No UserDataHandler registered to read userData!");
				}
				break;
			case 1: {
				super.readState(in);
				getRegistry().applyStyle(this, (String) in.readObject());
				readUserObject: {
					if (in.readBoolean()) {
						if (getUserDataHandler() != null) {
							userData = getUserDataHandler().read(this, in);
							if (!dbg) {
								break readUserObject;
							}
						}
						throw new InvalidFormatException(
								"No UserDataHandler registered to read userData!");
					}
				}
				final int size = in.readInt();
				if (userDataMap == null) {
					userDataMap = new HashMap();
					if (dbg) {
						userDataMap.clear();
					}
				} else {
					// Existing entries are replaced, not merged.
					userDataMap.clear();
				}
				int i = 0;
				do {
					if (i >= size) {
						return;
					}
					userDataMap.put(in.readObject(), in.readObject());
					i++;
				} while (!dbg);
			}
			default:
				// Unknown version!
				throw new InvalidFormatException();
		}
	}

	/*
	 * Writes the style name, the user object and, if present, the user data
	 * map to the provided stream.
	 */
	public void writeState(ObjectOutputStream out) throws IOException { 
		boolean dbg = NodeRealizer.debugFlag;
		// An absent or empty map writes version 0 with no entry count.
		if (userDataMap == null || userDataMap.size() == 0) {
			out.writeByte(0);
			super.writeState(out);
			out.writeObject(providers.name);
			if (getUserDataHandler() != null) {
				out.writeBoolean(true);
				getUserDataHandler().write(this, userData, out);
				if (!dbg) {
					return;
				}
			}
			out.writeBoolean(false);
			if (!dbg) {
				return;
			}
		}
		out.writeByte(1);
		super.writeState(out);
		out.writeObject(providers.name);
		if (getUserDataHandler() != null) {
			out.writeBoolean(true);
			getUserDataHandler().write(this, userData, out);
			if (dbg) {					
				out.writeBoolean(false);
			}
		} else {
			out.writeBoolean(false);
		}
		// Keys and values go through writeObject, so each must be serializable or a
		// NotSerializableException is thrown.
		out.writeInt(userDataMap.size());
		Set entrySet = userDataMap.entrySet();
		for (Iterator it = entrySet.iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			out.writeObject(entry.getKey());
			out.writeObject(entry.getValue());
			if (dbg) {
				break;
			}
		}
	}

	static Class findClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException cnfex) {
			// A missing class surfaces as an Error, so callers need no checked handling.
			throw new NoClassDefFoundError(cnfex.getMessage());
		}
	}

	/**
	 * Package accessors that let StyleRegistry read and swap the style definition.
	 */
	static StyleDefinition getProviders(StyledNode sn) {
		return sn.providers;
	}

	static StyleDefinition setProviders(StyledNode sn, StyleDefinition sd) {
		return sn.providers = sd;
	}

	/**
	 * Handler interface classes are resolved lazily on first use. StyleRegistry uses them as map
	 * keys and type tokens.
	 */
	static Class edgeStyleHandlerClass; 
	static Class pathCalculatorClass;
	static Class nodeBackgroundPainterClass;
	static Class nodeLabelPainterClass;
	static Class edgePainterClass;
	static Class edgeLayoutProviderClass;
	static Class nodeOverlayPainterClass;
	static Class hitTesterClass;
	static Class rectangleHitTesterClass;
	static Class userDataHandlerClass;
	static Class edgeDecorationPainterClass;
	static Class boundsExpanderClass;
	static Class nodeRetainerClass;
	static Class nodeUpdaterClass;
	static Class stateResetterClass;
}
