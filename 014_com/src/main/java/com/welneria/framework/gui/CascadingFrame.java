/*
 * Provides a base JFrame that chooses its first size and position, remembers its normal bounds and
 * reports its state to WindowStateRegistry, and works with StackedDialog so open modal dialogs are
 * raised when a frame is activated. computeInitialBounds sizes the frame from the subclass base
 * width and height. It then marks the frame maximized and leaves it at the screen origin, centers
 * it, or takes the next slot of a cascade, which by default is one static CascadePosition.
 * Listeners added at construction track NORMAL-state bounds, apply bounds deferred until the frame
 * returns to NORMAL, and persist state on moves, resizes, state changes and activation. The most
 * recently activated frame is kept through a weak reference and supplies the screen for new
 * windows.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.rollover.WindowRegistry;
import com.install4j.api.Util;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public abstract class CascadingFrame extends JFrame implements WindowHolder, PropertyChangeListener {
	/**
	 * Shared by all instances unless getCascade is overridden, so each new frame continues the
	 * cascade where the previous one stopped.
	 */
	private static CascadePosition cascade = new CascadePosition();
	/**
	 * Held weakly, so being the last active frame does not keep a frame reachable; set on each
	 * activation in onActivated.
	 */
	private static WeakReference<CascadingFrame> lastActive;

	/**
	 * Tries the screen of the last activated frame while it is visible, then the screen of any
	 * active AWT frame, and returns null when neither exists.
	 */
	public static GraphicsConfiguration getActiveGraphicsConfiguration() {
		if (lastActive != null) {
			CascadingFrame frame = getLastActive();
			if (frame != null && frame.isVisible())
				return frame.getGraphicsConfiguration();
		}
		Frame[] frames = getFrames();
		if (frames != null) {
			for (Frame value : frames) {
				if (value.isActive())
					return value.getGraphicsConfiguration();
			}
		}
		return null;
	}

	public static CascadingFrame getLastActive() {
		return lastActive != null ? lastActive.get() : null;
	}

	/**
	 * Set on an owner frame that restoreOwnerFocus brings to front, so the activation caused by
	 * that toFront is consumed once instead of raising the dialog again.
	 */
	private boolean ignoreActivation = false;

	/**
	 * Last bounds seen while the extended state was NORMAL, so the unmaximized geometry is still
	 * known while maximized.
	 */
	private Rectangle normalBounds;

	/**
	 * Bounds to apply the next time the window state changes to NORMAL, after which they are
	 * cleared.
	 */
	private Rectangle pendingBounds;

	private boolean maximized;
	private boolean fullScreen;
	/**
	 * Latest extended state reported by the window state listener, starting at 0, which is NORMAL.
	 */
	private int extendedState = 0;

	public CascadingFrame() {
		initialize();
	}

	public int getLastExtendedState() {
		return extendedState;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Reapplies UI delegates across the whole component tree when the look and feel changes,
		// then lets subclasses react.
		if(evt.getPropertyName().equals("lookAndFeel")) {
			SwingUtilities.updateComponentTreeUI(this);
			onLookAndFeelChanged();
		}
	}

	@Override
	public void setVisible(boolean b) {
		// The registry is updated before the superclass call, while the visibility has not yet
		// changed.
		WindowStateRegistry.updateWindowState(this, b, getPreferenceKey(), getSizeMode());
		super.setVisible(b);
	}

	public Rectangle getStoredBounds() {
		return normalBounds;
	}

	/**
	 * Also queues the bounds in pendingBounds, so a maximized or iconified frame gets them once it
	 * returns to NORMAL.
	 */
	public void setStoredBounds(Rectangle bounds) {
		pendingBounds = bounds;
		normalBounds = bounds;
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	public boolean isMaximized() {
		return maximized;
	}

	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	/**
	 * A null key turns off persistState and the registry branch of computeInitialBounds;
	 * subclasses return a key to opt in.
	 */
	protected String getPreferenceKey() {
		return null;
	}

	protected WindowStateRegistry.PositionMode getSizeMode() {
		return WindowStateRegistry.PositionMode.ABSOLUTE;
	}

	@Override
	public void dispose() {
		UIManager.removePropertyChangeListener(this);
		WindowRegistry.unregister(this);
		super.dispose();
	}

	@Override
	protected JRootPane createRootPane() {
		JRootPane rp = StackedDialog.createDefaultButtonRootPane();
		if (rp != null)
			return rp;
		return super.createRootPane();
	}

	/**
	 * Width and height start as the base size clipped to the usable screen; a negative base means
	 * at least its absolute value and at least the preferred size. Example: base width -500 on a
	 * 1920 wide screen gives min(1920, -500) = -500, then max(500, preferred width).
	 */
	public Rectangle computeInitialBounds(boolean ignoreCascade) {
		GraphicsConfiguration gc = getActiveGraphicsConfiguration();
		Rectangle screen = SwingLafUtils.getUsableScreenBounds(gc);
		int width = Math.min(screen.width, getBaseWidth());
		int height = Math.min(screen.height, getBaseHeight());
		Dimension pd = getPreferredSize();
		if (width < 0) {
			width = Math.max(-width, pd.width);
		}
		if (height < 0) {
			height = Math.max(-height, pd.height);
		}
		Rectangle bounds = new Rectangle(screen.x, screen.y, width, height);
		if (!ignoreCascade && WindowStateRegistry.isEnabled() && getPreferenceKey() != null) {
			maximized = true;
		} else if (ignoreCascade) {
			// Example: screen x 0 and width 1920 with a frame width of 600 gives x = 0 + (1920 -
			// 600) / 2 = 660.
			bounds.x = screen.x + (screen.width - width) / 2;
			bounds.y = screen.y + (screen.height - height) / 2;
		} else {
			cascadeBounds(bounds);
		}
		SwingLafUtils.keepOnScreen(bounds);
		// A width below 10 after keepOnScreen falls back to the raw base width, with a negative
		// base resolved against the preferred width again and no clipping to the screen.
		if (bounds.width < 10) {
			bounds.width = getBaseWidth();
			if (bounds.width < 0) {
				bounds.width = Math.max(-bounds.width, pd.width);
			}
		}
		if (bounds.height < 10) {
			bounds.height = getBaseHeight();
			if (bounds.height < 0) {
				bounds.height = Math.max(-bounds.height, pd.height);
			}
		}
		// When the boolean system property named here is true, the frame is moved down by 3
		// pixels.
		if (Boolean.getBoolean("zendeno.screencast")) {
			bounds.y += 3;
		}
		return bounds;
	}

	/**
	 * Reflection keeps the macOS-only class out of the compile; any Throwable is swallowed, so on
	 * failure the frame is left unchanged.
	 */
	protected final void enableFullScreen() {
		try {
			if (Util.isMacOS()) {
				Class<?> macUtils = Class.forName("com.apple.eawt.FullScreenUtilities");
				macUtils.getMethod("setWindowCanFullScreen", new Class[]{Window.class, Boolean.TYPE}).invoke(macUtils, new Object[]{this, Boolean.TRUE});
			}
		} catch (Throwable t) {
		}
	}


	/**
	 * Clamps the cascade point into the usable area of the screen holding the bounds, places the
	 * bounds there and advances the point by 22 in each direction. Example: point at 154,660,
	 * height 400, usable area 0,0 1920x1040: 660 + 400 > 1040, so column becomes 1, y becomes 0
	 * and x becomes (1 + 1) * 22 = 44; the bounds get 44,0 and the point moves to 66,22.
	 */
	public void cascadeBounds(Rectangle bounds) {
		CascadePosition cascade = getCascade();
		GraphicsConfiguration config = SwingLafUtils.findScreenConfiguration(bounds);
		Rectangle usable = SwingLafUtils.getUsableScreenBounds(config);
		if (cascade.x < usable.x) {
			cascade.x = usable.x;
		}
		if (cascade.y < usable.y) {
			cascade.y = usable.y;
		}
		if (!usable.contains(cascade.x, cascade.y)) {
			cascade.x = usable.x;
			cascade.y = usable.y;
		}
		// start a new column when the window would reach past the bottom of the screen
		if (cascade.y + bounds.height > usable.y + usable.height) {
			cascade.column++;
			cascade.y = usable.y;
			// Column n starts at x = (n + 1) * 22; if half the window width would then pass the
			// right edge, the cascade wraps back to usable.x and column 0.
			cascade.x = (cascade.column + 1) * 22;
			if (cascade.x + bounds.width / 2 > usable.x + usable.width) {
				cascade.x = usable.x;
				cascade.column = 0;
			}
		}
		bounds.x = cascade.x;
		bounds.y = cascade.y;
		cascade.x += 22;
		cascade.y += 22;
	}

	public CascadePosition getCascade() {
		return cascade;
	}

	public static CascadePosition getSharedCascade() {
		return cascade;
	}

	/**
	 * A negative value is read as a minimum, and the preferred width is used when it is larger.
	 */
	protected abstract int getBaseWidth();

	protected abstract int getBaseHeight();

	/**
	 * Read in initialize, which runs in the CascadingFrame constructor before subclass fields are
	 * set, so overrides cannot rely on instance state.
	 */
	protected boolean usesModalExclusion() {
		return false;
	}

	@Override
	public Window getWindow() {
		return this;
	}

	public Class<?> getContentClass() {
		return getClass();
	}

	public Object getContentKey() {
		return this;
	}

	protected void onLookAndFeelChanged() {
	}

	protected void setMainPanel(JPanel mainPanel) {
		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		cp.add(mainPanel, BorderLayout.CENTER);
	}

	/**
	 * The UIManager listener added here is removed only in dispose.
	 */
	private void initialize() {
		setBackground(UIManager.getColor("control"));
		UIManager.addPropertyChangeListener(this);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e) {
				onActivated(e);
			}

			@Override
			public void windowDeactivated(WindowEvent e) {
				onDeactivated(e);
			}
		});
		// Because pendingBounds is applied only on the change to NORMAL, bounds restored while
		// maximized take effect when the frame is unmaximized.
		addWindowStateListener(e -> {
			extendedState = e.getNewState();
			if (e.getNewState() == JFrame.NORMAL && pendingBounds != null) {
				setBounds(pendingBounds);
				pendingBounds = null;
			}
			persistState();
		});
		// Only NORMAL-state geometry is recorded, so moving or resizing while maximized leaves
		// normalBounds unchanged.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				if (getExtendedState() == JFrame.NORMAL)
					normalBounds = getBounds();
				persistState();
			}

			@Override
			public void componentMoved(ComponentEvent e) {
				if (getExtendedState() == JFrame.NORMAL)
					normalBounds = getBounds();
				persistState();
			}
		});
		if (usesModalExclusion()) {
			setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		}
	}

	/**
	 * Open dialogs are raised first, then state is saved, then this frame becomes the last active
	 * one.
	 */
	protected void onActivated(WindowEvent e) {
		restoreOwnerFocus();
		persistState();
		lastActive = new WeakReference<>(this);
	}

	protected void onDeactivated(WindowEvent e) {
	}

	/**
	 * Hidden frames and frames without a key save nothing, which covers events fired during
	 * construction or after hiding.
	 */
	private void persistState() {
		String key = getPreferenceKey();
		if (isVisible() && key != null)
			WindowStateRegistry.saveWindowState(this, key, getSizeMode(), true);
	}

	// brings the topmost dialog and its owner frame back to the front
	private synchronized void restoreOwnerFocus() {
		// The flag is reset on use, so only the single activation caused by raising this frame as
		// an owner is skipped.
		if (ignoreActivation) {
			ignoreActivation = false;
			return;
		}
		StackedDialog modalDialog = StackedDialog.getTopDialog();
		if(modalDialog != null) {
			Window owner = modalDialog.getOwnerWindow();
			if (owner != null && owner.isVisible() && owner instanceof CascadingFrame && owner != this) {
				((CascadingFrame) owner).suppressFocusRestore();
				owner.toFront();
			}
			modalDialog.toFront();
		}
	}

	private void suppressFocusRestore() {
		ignoreActivation = true;
	}

	/**
	 * Returns the top StackedDialog when one is open, otherwise an active frame, otherwise the
	 * first visible frame, otherwise null.
	 */
	public static Window getActiveWindow() {
		Window win=StackedDialog.getTopDialog();
		return win!=null ? win : findFallbackFrame();
	}

	/**
	 * Two passes over Frame.getFrames, so an active frame wins over one that is only visible.
	 */
	public static Frame findFallbackFrame() {
		Frame[] frames = getFrames();
		for (Frame frame : frames) {
			if (frame.isActive())
				return frame;
		}
		for (Frame frame : frames) {
			if (frame.isVisible())
				return frame;
		}
		return null;
	}

	/**
	 * Mutable placement state: x and y are where the next cascaded window goes, and column counts
	 * how often the cascade restarted at the top.
	 */
	public static class CascadePosition {
		private int x;
		private int y;
		private int column;

		public CascadePosition() {
			reset();
		}

		public int getX() {
			return x;
		}

		public void setX(int x) {
			this.x = x;
		}

		public int getY() {
			return y;
		}

		public void setY(int y) {
			this.y = y;
		}

		/**
		 * Puts the cascade back at 22,22 in column 0.
		 */
		public void reset() {
			x = 22;
			y = 22;
			column = 0;
		}
	}

	/**
	 * Reports the wrapped frame through getWindow, so a StackedDialog given this holder as parent
	 * is owned by that frame.
	 */
	public static class OwnedFrame extends DefaultFrame {
		private Frame frame;

		public OwnedFrame(Frame frame) {
			this.frame = frame;
		}

		@Override
		public Window getWindow() {
			return frame;
		}
	}

	/**
	 * Concrete frame with a fixed 600 by 400 base size.
	 */
	public static class DefaultFrame extends CascadingFrame {

		@Override
		protected int getBaseWidth() {
			return 600;
		}

		@Override
		protected int getBaseHeight() {
			return 400;
		}
	}

	private static final int CASCADE_X = 22;

	private static final int CASCADE_Y = 22;
}
