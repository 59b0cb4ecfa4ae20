/*
 * A box node that keeps a minimum size, padding, margins, an auto-size flag and a lock flag, and
 * reports its changes to the `_B` host held in its configuration. When a host is set, `getHandle`
 * returns a cached `AutoSizer` that takes bounds and insets from the host; when auto layout is
 * switched on, it records how far the box reaches past those bounds. `adjustBounds` and
 * `computeBounds` notify the host before deferring to the superclass. `readData` and `writeData`
 * share one field order behind a version byte.
 */
package com.welneria.obf.B.I.A;

import com.welneria.obf.B.graph.Node2;
import com.welneria.obf.B.serial.CorruptDataException;
import com.welneria.obf.B.geom.Insets2;
import com.welneria.obf.B.I.Bounds2;
import com.welneria.obf.B.I.Flags;
import com.welneria.obf.B.I.FA;
import com.welneria.obf.B.I.ShapeRenderer;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

public class T extends FA implements Sizeable {
	/**
	 * The no-argument constructor sets this to true again, while `copyFrom` clears it before
	 * copying the superclass state.
	 */
	private boolean autoSize = true;
	private boolean locked;
	/**
	 * Set by `adjustBounds` and `setLocked`; while it is set and a host exists, `computeBounds`
	 * notifies the host on every call, because nothing in this class clears it.
	 */
	private boolean repaintPending;
	/**
	 * Defaults of 100 by 80; locking grows them to at least the locator's size, and unlocking
	 * replaces them with the current width and height.
	 */
	private double minWidth = 100.0;
	private double minHeight = 80.0;
	/**
	 * Filled by `setPadding`, and by `AutoSizer.setAutoLayout` with the distances the box reaches
	 * past the host's bounds.
	 */
	private double paddingTop;
	private double paddingLeft;
	private double paddingRight;
	private double paddingBottom;
	private double marginTop = 15.0;
	private double marginLeft = 15.0;
	private double marginRight = 15.0;
	private double marginBottom = 15.0;
	/**
	 * Re-entry guard: while the host handles `onChanged` from `adjustBounds`, any nested
	 * `adjustBounds` call returns at once without reaching the superclass.
	 */
	private boolean dispatching;
	/**
	 * Created lazily while a host exists and dropped once the host is gone, so a later host gets a
	 * fresh adapter.
	 */
	private AutoSizer adapter;
	/**
	 * Cached `Class` keys for `getClassMap`; each is loaded by name on first use.
	 */
	static Class hostClass;
	static Class sizeProviderClass;
	static Class changeListenerClass;
	static Class painterClass;
	static Class pointTesterClass;
	static Class layouterClass;
	static Class attachListenerClass;

	public T() {
		setAutoSize(true);
	}

	public T(Flags original) {
		super(original);
		if (original instanceof T)
			this.copyFrom((T) original);
	}

	/**
	 * `autoSize` is false while the superclass state is copied; it ends as the source's value when
	 * the source is a `T`, and stays false for any other source.
	 */
	protected void copyFrom(FA genericNode) {
		this.setAutoSize(false);
		super.copyFrom(genericNode);
		if (genericNode instanceof T) {
			T sizedBox = (T) genericNode;
			this.setPadding(sizedBox.getPadding());
			this.setMargin(sizedBox.getMargin());
			this.setMinWidth(sizedBox.getMinWidth());
			this.setMinHeight(sizedBox.getMinHeight());
			this.setLocked(sizedBox.getLocked());
			this.setAutoSize(sizedBox.getAutoSize());
		}
	}

	/**
	 * A new map is built on each call, but the first three keys share one `BoundsHandler` and the
	 * last four share one `GroupNodePainter` wrapping a new `ShapeRenderer`.
	 */
	public static Map getClassMap() {
		Map<Object, Object> map = getFactory().createMap();
		ShapeRenderer shapeRenderer = new ShapeRenderer();
		GroupNodePainter groupNodePainter = new GroupNodePainter(shapeRenderer);
		BoundsHandler boundsHandler = new BoundsHandler();
		map.put(hostClass == null ? (hostClass = loadClass("com.welneria.obf.B.I.A.T$_B")) : hostClass, boundsHandler);
		map.put(sizeProviderClass == null ? (sizeProviderClass = loadClass("com.welneria.obf.B.I.FA$_E")) : sizeProviderClass, boundsHandler);
		map.put(changeListenerClass == null ? (changeListenerClass = loadClass("com.welneria.obf.B.I.FA$_B")) : changeListenerClass, boundsHandler);
		map.put(painterClass == null ? (painterClass = loadClass("com.welneria.obf.B.I.FA$_K")) : painterClass, groupNodePainter);
		map.put(pointTesterClass == null ? (pointTesterClass = loadClass("com.welneria.obf.B.I.FA$_J")) : pointTesterClass, groupNodePainter);
		map.put(layouterClass == null ? (layouterClass = loadClass("com.welneria.obf.B.I.FA$_L")) : layouterClass, groupNodePainter);
		map.put(attachListenerClass == null ? (attachListenerClass = loadClass("com.welneria.obf.B.I.FA$_M")) : attachListenerClass, groupNodePainter);
		return map;
	}

	/**
	 * With a host, the repaint flag is set and the host is told first; `dispatching` stays true
	 * until `onChanged` returns, even if it throws, so a nested call cannot notify again.
	 */
	public void adjustBounds(Rectangle2D rectangle2D) {
		if (this.dispatching)
			return;
		if (this.configuration.host != null) {
			this.setRepaintPending(true);
			try {
				this.dispatching = true;
				this.configuration.host.onChanged(this);
			} finally {
				this.dispatching = false;
			}
		}
		super.adjustBounds(rectangle2D);
	}

	public boolean getAutoSize() {
		return this.autoSize;
	}

	public void setAutoSize(boolean autoSize) {
		this.autoSize = autoSize;
	}

	public boolean getLocked() {
		return this.locked;
	}

	public boolean getRepaintPending() {
		return this.repaintPending;
	}

	public void setRepaintPending(boolean repaintPending) {
		this.repaintPending = repaintPending;
	}

	public double getMinWidth() {
		return this.minWidth;
	}

	public void setMinWidth(double d) {
		this.minWidth = d;
	}

	public double getMinHeight() {
		return this.minHeight;
	}

	public void setMinHeight(double d) {
		this.minHeight = d;
	}

	public Flags copy(Flags original) {
		return new T(original);
	}

	/**
	 * Has no effect when the state is unchanged. Locking with a minimum of 100x80 and a locator of
	 * 120x60 gives a minimum of 120x80, and the frame is resized to 120x80 at the same x and y.
	 * Both directions then set the repaint flag and call `onRemoved`.
	 */
	public void setLocked(boolean locked) {
		if (this.locked != locked) {
			this.locked = locked;
			if (locked) {
				Bounds2 bounds2 = this.getLocator();
				if (bounds2 != null) {
					double d = bounds2.getSize().getWidth();
					double d2 = bounds2.getSize().getHeight();
					if (this.minWidth < d)
						this.minWidth = d;
					if (this.minHeight < d2)
						this.minHeight = d2;
				}
				super.setFrame(this.x, this.y, this.minWidth, this.minHeight);
				if (EdgeReconnector.flowFlag != 0) {
					this.minWidth = this.width;
					this.minHeight = this.height;
				}
			} else {
				this.minWidth = this.width;
				this.minHeight = this.height;
			}
			this.setRepaintPending(true);
			this.onRemoved();
		}
	}

	/**
	 * The host is notified and `onRemoved` runs before the superclass computes, so the bounds
	 * returned reflect what the host did in response.
	 */
	public Rectangle2D.Double computeBounds() {
		if (this.getRepaintPending() && this.configuration.host != null) {
			this.configuration.host.onChanged(this);
			this.onRemoved();
		}
		return super.computeBounds();
	}

	public Insets2 getPadding() {
		return new Insets2(this.paddingTop, this.paddingRight, this.paddingLeft, this.paddingBottom);
	}

	public Insets2 getMargin() {
		return new Insets2(this.marginTop, this.marginRight, this.marginLeft, this.marginBottom);
	}

	public static Style createDefault() {
		return new StyleNode.DefaultStyle();
	}

	/**
	 * Returns the same `AutoSizer` on every call while a host exists; without a host it falls back
	 * to the superclass handle.
	 */
	public InsetsBounded getHandle() {
		if (this.configuration.host != null) {
			if (this.adapter == null)
				this.adapter = new AutoSizer(this);
			return this.adapter;
		}
		this.adapter = null;
		return super.getHandle();
	}

	public void setMargin(Insets insets) {
		this.setMargin(new Insets2(insets));
	}

	public void setMargin(Insets2 insets2) {
		this.marginLeft = insets2.bottom;
		this.marginTop = insets2.top;
		this.marginRight = insets2.left;
		this.marginBottom = insets2.right;
		if (this.configuration.host != null)
			this.configuration.host.onChanged(this);
	}

	public void setPadding(Insets insets) {
		this.setPadding(new Insets2(insets));
	}

	public void setPadding(Insets2 insets2) {
		this.paddingTop = insets2.top;
		this.paddingLeft = insets2.bottom;
		this.paddingBottom = insets2.right;
		this.paddingRight = insets2.left;
		if (this.configuration.host != null)
			this.configuration.host.onChanged(this);
	}

	/**
	 * After the superclass data, the fields must be read in exactly the order `writeData` writes
	 * them; any other version byte throws `CorruptDataException`.
	 */
	public void readData(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
		// Only format version 0 is supported.
		switch (objectInputStream.readByte()) {
			case 0: {
				super.readData(objectInputStream);
				this.autoSize = objectInputStream.readBoolean();
				this.minHeight = objectInputStream.readDouble();
				this.minWidth = objectInputStream.readDouble();
				this.paddingLeft = objectInputStream.readDouble();
				this.paddingRight = objectInputStream.readDouble();
				this.paddingTop = objectInputStream.readDouble();
				this.paddingBottom = objectInputStream.readDouble();
				this.marginLeft = objectInputStream.readDouble();
				this.marginRight = objectInputStream.readDouble();
				this.marginTop = objectInputStream.readDouble();
				this.marginBottom = objectInputStream.readDouble();
				this.locked = objectInputStream.readBoolean();
				if (EdgeReconnector.flowFlag == 0) break;
			}
			default: {
				throw new CorruptDataException();
			}
		}
	}

	/**
	 * Writes the version byte first, then the superclass data, then the fields in the order
	 * `readData` expects; changing either method alone breaks older streams.
	 */
	public void writeData(ObjectOutputStream objectOutputStream) throws IOException {
		objectOutputStream.writeByte(0);
		super.writeData(objectOutputStream);
		objectOutputStream.writeBoolean(this.autoSize);
		objectOutputStream.writeDouble(this.minHeight);
		objectOutputStream.writeDouble(this.minWidth);
		objectOutputStream.writeDouble(this.paddingLeft);
		objectOutputStream.writeDouble(this.paddingRight);
		objectOutputStream.writeDouble(this.paddingTop);
		objectOutputStream.writeDouble(this.paddingBottom);
		objectOutputStream.writeDouble(this.marginLeft);
		objectOutputStream.writeDouble(this.marginRight);
		objectOutputStream.writeDouble(this.marginTop);
		objectOutputStream.writeDouble(this.marginBottom);
		objectOutputStream.writeBoolean(this.locked);
	}

	/**
	 * Turns the checked `ClassNotFoundException` into an error, so `getClassMap` needs no throws
	 * clause.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Host callback: `onChanged` is invoked by the setters, `adjustBounds` and `computeBounds`,
	 * while `getBounds` and `getPadding` serve `AutoSizer`.
	 */
	public interface _B {
		public void onChanged(Flags node);

		public Rectangle2D getBounds(Flags node);

		public Insets2 getPadding(Flags node);
	}

	/**
	 * Works on the box's fields directly and is created only while the box has a host.
	 */
	static final class AutoSizer implements InsetsBounded {
		final T sizedBox;

		public AutoSizer(T sizedBox) {
			this.sizedBox = sizedBox;
		}

		/**
		 * Whatever path it takes, `autoSize` ends equal to the argument. Overhang is captured only
		 * when auto size goes from off to on, the box is unlocked and its parent layout entry is
		 * fixed.
		 */
		public void setAutoLayout(boolean autoLayout) {
			int n = EdgeReconnector.flowFlag;
			if (!this.sizedBox.autoSize && autoLayout) {
				if (!this.sizedBox.getLocked() && !this.isUnconstrained()) {
					_B host = this.sizedBox.configuration.host;
					Rectangle2D rectangle2D = host.getBounds(this.sizedBox);
					// `d` and `d2` are the host's right and bottom edges. With host bounds x 10 to
					// 110 and a box at x 0 with width 130, `paddingBottom` becomes 130 - 110 = 20
					// and `paddingRight` becomes 10 - 0 = 10; above and below the bounds, the
					// reach goes into `paddingTop` and `paddingLeft`.
					double d = rectangle2D.getX() + rectangle2D.getWidth();
					double d2 = rectangle2D.getY() + rectangle2D.getHeight();
					// Remember how far the node reaches past the host's bounds on each side.
					this.sizedBox.paddingBottom = this.sizedBox.x + this.sizedBox.width > d ? this.sizedBox.x + this.sizedBox.width - d : 0.0;
					this.sizedBox.paddingTop = this.sizedBox.y < rectangle2D.getY() ? rectangle2D.getY() - this.sizedBox.y : 0.0;
					this.sizedBox.paddingLeft = this.sizedBox.y + this.sizedBox.height > d2 ? this.sizedBox.y + this.sizedBox.height - d2 : 0.0;
					this.sizedBox.paddingRight = this.sizedBox.x < rectangle2D.getX() ? rectangle2D.getX() - this.sizedBox.x : 0.0;
					this.sizedBox.autoSize = autoLayout;
					// The host is notified only after the new padding and flag are set, so it sees
					// both.
					host.onChanged(this.sizedBox);
					if (n == 0) return;
				}
				this.sizedBox.autoSize = autoLayout;
				if (n == 0) return;
			}
			this.sizedBox.autoSize = autoLayout;
		}

		/**
		 * Locking turns auto layout off without changing `autoSize`, so unlocking brings back the
		 * earlier setting.
		 */
		public boolean isAutoLayout() {
			return this.sizedBox.getAutoSize() && !this.sizedBox.getLocked();
		}

		/**
		 * Without a host, starts from an empty rectangle of width and height -1 and lets the box's
		 * `adjustBounds` fill it in.
		 */
		public Rectangle2D getBounds() {
			_B host = this.sizedBox.configuration.host;
			if (host != null)
				return host.getBounds(this.sizedBox);
			Rectangle2D.Double bounds = new Rectangle2D.Double(0.0, 0.0, -1.0, -1.0);
			this.sizedBox.adjustBounds(bounds);
			return bounds;
		}

		public void setInsets(Insets2 insets2) {
			this.sizedBox.setPadding(insets2);
		}

		/**
		 * The insets come from the host, not from the padding fields that `setInsets` writes; with
		 * no host they are all zero.
		 */
		public Insets2 getInsets() {
			_B host = this.sizedBox.configuration.host;
			if (host != null)
				return host.getPadding(this.sizedBox);
			return new Insets2(0.0, 0.0, 0.0, 0.0);
		}

		/**
		 * Returns false only when the node, its parent layout and a fixed entry for the node all
		 * exist; a missing node or layout counts as unconstrained.
		 */
		private boolean isUnconstrained() {
			Node2 node2 = this.sizedBox.getNode();
			if (node2 == null)
				return true;
			EdgeReconnector edgeReconnector = this.getParentLayout();
			if (edgeReconnector == null) return true;
			if (edgeReconnector.getEntry(node2).isFixed()) return false;
			return true;
		}

		/**
		 * Looks up the layout that belongs to the node's parent; with no node there is none.
		 */
		private EdgeReconnector getParentLayout() {
			Node2 node2 = this.sizedBox.getNode();
			if (node2 == null) {
				return null;
			}
			return EdgeReconnector.forParent(node2.getParent());
		}
	}
}
