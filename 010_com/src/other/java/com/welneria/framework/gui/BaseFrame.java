/*
 * Base class for application frames. It records the last activated frame, saves window state
 * through WindowStateRegistry on moves, resizes and state changes, and computes the first bounds
 * by centering, cascading from a shared position, or leaving them to the registry. Activating a
 * frame brings its top modal dialog, and that dialog's custom owner frame, to the front. Static
 * helpers choose the current window, the current frame and a graphics configuration. normalBounds
 * follows the bounds only while the frame is NORMAL, and restoreBounds is applied once when the
 * frame returns to NORMAL.
 */
package com.welneria.framework.gui;

import com.welneria.framework.AppServices;
import com.welneria.framework.gui.rollover.WindowRegistry;
import com.formdev.flatlaf.util.SystemInfo;
import com.install4j.api.Util;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;

@SuppressWarnings("serial")
public abstract class BaseFrame extends JFrame implements MouseHandler, WindowHolder {

	/**
	 * Exposes an existing AWT frame through getWindow. The constructor still runs DefaultFrame's
	 * bounds setup on this frame itself.
	 */
	public static class WrappedFrame extends DefaultFrame {

		private Frame frame;

		public WrappedFrame(Frame frame) {
			this.frame = frame;
		}

		public java.awt.Window getWindow() {
			return frame;
		}

	}

	public static class DefaultFrame extends BaseFrame {

		/**
		 * No centering, so the frame is cascaded, or flagged for deferred placement when it has a
		 * state key.
		 */
		public DefaultFrame() {
			setBounds(computeBounds(false));
		}

		@Override
		protected int getDefaultWidth() {
			return 600;
		}

		@Override
		protected int getDefaultHeight() {
			return 400;
		}

	}

	/**
	 * Shared, mutable position for the next cascaded frame. It starts one step away from the
	 * origin.
	 */
	public static class CascadePosition {

		/** Next X-coordinate for the cascading window position. */
		private int nextX;

		/** Next Y-coordinate for the cascading window position. */
		private int nextY;

		/**
		 * Counts how many times the window has been cascaded to the right. Used to
		 * determine when to reset to the left side of the screen.
		 */
		private int cascadeCount;

		public CascadePosition() {
			reset();
		}

		/**
		 * @return the nextX
		 */
		public int getNextX() {
			return nextX;
		}

		/**
		 * @param nextX the nextX to set
		 */
		public void setNextX(int nextX) {
			this.nextX = nextX;
		}

		/**
		 * @return the nextY
		 */
		public int getNextY() {
			return nextY;
		}

		/**
		 * @param nextY the nextY to set
		 */
		public void setNextY(int nextY) {
			this.nextY = nextY;
		}

		public void reset() {
			nextX = CASCADE_STEP_X;
			nextY = CASCADE_STEP_Y;
			cascadeCount = 0;
		}

	}

	/**
	 * Preferred widths chosen by getPreferredWidth; screens narrower than SCREEN_BREAKPOINT get
	 * the narrow width.
	 */
	private static final int MIN_WIDE_WIDTH = 1350;
	private static final int MIN_NARROW_WIDTH = 1250;
	private static final int SCREEN_BREAKPOINT = 1600;
	private static final int CASCADE_STEP_X = 22;
	private static final int CASCADE_STEP_Y = 22;
	private static CascadePosition cascadePosition = new CascadePosition();
	/**
	 * A weak reference, so a remembered frame can still be collected.
	 */
	private static WeakReference<BaseFrame> lastActive;

	/**
	 * Returns the GraphicsConfiguration of the active device, of the last active
	 * frame or of an active frame.
	 * 
	 * @return the GraphicsConfiguration, or null if none could be determined
	 */
	public static GraphicsConfiguration getDefaultGraphicsConfiguration() {
		// Tried in order: the active device, then the last active frame if it is visible, then any
		// active frame. The result is null if none of these applies.
		GraphicsDevice activeDevice = ScreenUtils.getActiveDevice();
		if (activeDevice != null) {
			return activeDevice.getDefaultConfiguration();
		} else if (lastActive != null) {
			BaseFrame frame = getLastActiveFrame();
			if (frame != null && frame.isVisible()) {
				return frame.getGraphicsConfiguration();
			}
		}

		Frame[] frames = Frame.getFrames();
		for (Frame frame : frames) {
			if (frame.isActive()) {
				return frame.getGraphicsConfiguration();
			}
		}
		return null;
	}

	public static BaseFrame getLastActiveFrame() {
		return lastActive != null ? lastActive.get() : null;
	}

	/**
	 * One-shot flag: the next bringOwnerToFront returns at once and clears it.
	 */
	private boolean skipActivation = false;
	private Rectangle normalBounds;
	private Rectangle restoreBounds;
	private boolean deferredPlacement;
	private boolean locked;

	/**
	 * Mirrors the frame's extended state; updated by the window state listener.
	 */
	private int extendedState = Frame.NORMAL;

	protected String getStateKey() {
		return null;
	}

	protected WindowStateRegistry.PositionMode getPersistMode() {
		return WindowStateRegistry.PositionMode.ABSOLUTE;
	}

	public BaseFrame() {
		initListeners();
	}

	public int getWindowState() {
		return extendedState;
	}

	@Override
	public void setVisible(boolean visible) {
		WindowStateRegistry.updateWindowState(this, visible, getStateKey(), getPersistMode());
		super.setVisible(visible);
	}

	public void setTitle(String title) {
		super.setTitle(title);
	}

	public Rectangle getNormalBounds() {
		return normalBounds;
	}

	public void setNormalBounds(Rectangle normalBounds) {
		// restoreBounds is used up the next time the frame enters NORMAL, while normalBounds keeps
		// the value until the next move or resize.
		this.restoreBounds = normalBounds;
		this.normalBounds = normalBounds;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isDeferredPlacement() {
		return deferredPlacement;
	}

	public void setLocked(boolean lock) {
		this.locked = lock;
	}

	@Override
	public void dispose() {
		WindowRegistry.unregister(this);
		super.dispose();
	}

	public Rectangle computeBounds(boolean center) {
		Rectangle bounds;
		GraphicsConfiguration graphicsConfiguration = getDefaultGraphicsConfiguration();
		Rectangle workArea = ScreenUtils.getWorkArea(graphicsConfiguration);
		int width = Math.min(workArea.width, GuiUtils.scaleInt(getDefaultWidth()));
		int height = Math.min(workArea.height, GuiUtils.scaleInt(getDefaultHeight()));
		Dimension prefSize = getPreferredSize();
		// A negative default is kept by Math.min and then becomes at least its absolute value, or
		// the preferred size if that is larger.
		if (width < 0) {
			width = Math.max(-width, prefSize.width);
		}
		if (height < 0) {
			height = Math.max(-height, prefSize.height);
		}

		bounds = new Rectangle(workArea.x, workArea.y, width, height);

		if (!center && WindowStateRegistry.isEnabled() && getStateKey() != null) {
			deferredPlacement = true;
		} else if (center) {
			// For example, a work area at x 0, 1920 wide, with width 1200 gives x = 360.
			bounds.x = workArea.x + (workArea.width - width) / 2;
			bounds.y = workArea.y + (workArea.height - height) / 2;
		} else {
			cascadeLocation(bounds);
		}
		ScreenUtils.getWorkArea(bounds);
		// Sizes below 10 pixels fall back to the unscaled defaults.
		if (bounds.width < 10) {
			bounds.width = getDefaultWidth();
			if (bounds.width < 0) {
				bounds.width = Math.max(-bounds.width, prefSize.width);
			}
		}
		if (bounds.height < 10) {
			bounds.height = getDefaultHeight();
			if (bounds.height < 0) {
				bounds.height = Math.max(-bounds.height, prefSize.height);
			}
		}

		// When this boolean system property is set, the frame moves down 3 pixels.
		if (Boolean.getBoolean("zendeno.screencast")) {
			bounds.y += 3;
		}

		return bounds;
	}

	public static Rectangle positionOnScreen(Rectangle bounds, boolean expiredOnly) {
		AppServices services = AppServices.getInstance();
		// Applies only in trial mode with a display, and changes the given rectangle in place. For
		// example, a primary screen at x 0 and 1920 wide gives x = 1920 - 1350 - 5 = 565.
		if (services.isTrialMode() && !GuiUtils.isHeadless()) {
			GraphicsDevice device = ScreenUtils.getPrimaryDevice();
			GraphicsConfiguration graphicsConfiguration = device.getDefaultConfiguration();
			Rectangle screenBounds = graphicsConfiguration.getBounds();
			bounds.x = screenBounds.x + screenBounds.width - getPreferredWidth() - 5;
			if (expiredOnly) {
				bounds.y = 50;
			}
		}
		return bounds;
	}

	public static int getPreferredWidth() {
		GraphicsDevice device = ScreenUtils.getPrimaryDevice();
		GraphicsConfiguration graphicsConfiguration = device.getDefaultConfiguration();
		Rectangle screenBounds = graphicsConfiguration.getBounds();
		return screenBounds.width < SCREEN_BREAKPOINT ? MIN_NARROW_WIDTH : MIN_WIDE_WIDTH;
	}

	@SuppressWarnings("rawtypes")
	protected final void enableFullScreen() {
		// The Apple class is looked up reflectively; any failure, including the class being
		// absent, is ignored.
		try {
			if (Util.isMacOS()) {
				Class util = Class.forName("com.apple.eawt.FullScreenUtilities");
				Method method = util.getMethod("setWindowCanFullScreen", new Class[] { java.awt.Window.class, Boolean.TYPE });
				method.invoke(util, new Object[] { this, Boolean.TRUE });
			}
		} catch (Throwable t) {
			// ignore
		}
	}

	public void cascadeLocation(Rectangle bounds) {
		CascadePosition position = getCascadePosition();
		Rectangle screenBounds = ScreenUtils.getWorkArea(ScreenUtils.getScreenBounds(bounds));

		// The stored position is clamped into the work area of the screen that holds the bounds,
		// and restarts at its corner if it lies on another screen.
		if (position.nextX < screenBounds.x) {
			position.nextX = screenBounds.x;
		}

		if (position.nextY < screenBounds.y) {
			position.nextY = screenBounds.y;
		}

		if (!screenBounds.contains(position.nextX, position.nextY)) {
			position.nextX = screenBounds.x;
			position.nextY = screenBounds.y;
		}

		// start a new column at the top, if frame would leave visible area
		if (position.nextY + bounds.height > screenBounds.y + screenBounds.height) {
			position.cascadeCount++;
			position.nextY = screenBounds.y;
			position.nextX = CASCADE_STEP_X * (position.cascadeCount + 1);

			// if we've cascaded too far right, reset to left side
			if (position.nextX + bounds.width / 2 > screenBounds.x + screenBounds.width) {
				position.nextX = screenBounds.x;
				position.cascadeCount = 0;
			}
		}

		// The frame takes the current position, and the next frame is offset by one step on each
		// axis.
		bounds.x = position.nextX;
		bounds.y = position.nextY;

		// Calculate position for next window
		position.nextX += CASCADE_STEP_X;
		position.nextY += CASCADE_STEP_Y;
	}

	/**
	 * Instance accessor, so a subclass can use its own position; by default it returns the one
	 * shared by all frames.
	 */
	public CascadePosition getCascadePosition() {
		return cascadePosition;
	}

	public static CascadePosition getSharedCascadePosition() {
		return cascadePosition;
	}

	protected abstract int getDefaultWidth();

	protected abstract int getDefaultHeight();

	/**
	 * Read during construction, so an override cannot rely on its own subclass's fields.
	 */
	protected boolean shouldExcludeFromModal() {
		return false;
	}

	public Window getWindow() {
		return this;
	}

	public Class<?> getWindowClass() {
		return getClass();
	}

	public Object getOwnerKey() {
		return this;
	}

	protected void setContentPanel(JPanel content) {
		Container contentPanel = getContentPane();
		contentPanel.setFocusable(false);
		contentPanel.setLayout(new BorderLayout());
		contentPanel.add(content, BorderLayout.CENTER);
	}

	public void onMousePressed(MouseEvent event) {
		// need to override in subclass as needed
	}

	public void onMouseReleased(MouseEvent event) {
		// need to override in subclass as needed
	}

	private void initListeners() {

		applyBackground();

		ComponentConfigurer.addScaleListener(this, BaseFrame::refreshTheme);
		ComponentConfigurer.install(this);

		addPropertyChangeListener(
				evt -> {
					if (evt.getPropertyName().equals("graphicsContextScaleTransform")) {
						onGraphicsScaleChanged();
					}
				});

		addWindowListener(new WindowAdapter() {

			@Override
			public void windowActivated(WindowEvent event) {
				onWindowActivated(event);
			}

			@Override
			public void windowDeactivated(WindowEvent event) {
				onWindowDeactivated(event);
			}

		});

		addWindowStateListener(
				event -> {
					// The state is recorded before the bounds change, and restoreBounds is applied
					// only once on the return to NORMAL.
					extendedState = event.getNewState();
					if (event.getNewState() == Frame.NORMAL) {
						if (restoreBounds != null) {
							setBounds(restoreBounds);
							restoreBounds = null;
						}
					}
					BaseFrame.this.saveLocation();
				});

		addComponentListener(
				new ComponentAdapter() {

					@Override
					public void componentResized(ComponentEvent e) {
						// Bounds are taken only in NORMAL state, so maximized bounds never replace
						// the normal ones.
						if (getExtendedState() == Frame.NORMAL) {
							normalBounds = getBounds();
						}
						BaseFrame.this.saveLocation();
					}

					@Override
					public void componentMoved(ComponentEvent e) {
						if (getExtendedState() == Frame.NORMAL) {
							normalBounds = getBounds();
						}
						BaseFrame.this.saveLocation();
					}

				});

		if (shouldExcludeFromModal()) {
			setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		}

		if (Util.isMacOS()) {
			// Calls addNotify during construction on macOS, so the native peer exists before the
			// frame is shown.
			addNotify();
		}
	}

	public void enableFullWindowContent() {
		AppServices services = AppServices.getInstance();
		// Skipped in trial mode.
		if (!services.isTrialMode()) {
			applyRootPaneStyle(getRootPane());
		}
	}

	public static void applyRootPaneStyle(JRootPane rootPane) {
		if (SystemInfo.isMacFullWindowContentSupported) {
			// we want transparent title bar on macOS
			rootPane.putClientProperty("apple.awt.fullWindowContent", true);
			rootPane.putClientProperty("apple.awt.transparentTitleBar", true);
		}
	}

	private void applyBackground() {
		setBackground(GuiUtils.getUiColor("control"));
	}

	protected void onGraphicsScaleChanged() {
		// override as needed in subclass
	}

	protected void refreshTheme() {
		applyBackground();
		revalidate();
	}

	protected void onWindowActivated(WindowEvent event) {
		// The top dialog is raised before the location is saved and before this frame is recorded
		// as the last active one.
		bringOwnerToFront();
		saveLocation();

		lastActive = new WeakReference<>(this);
	}

	protected void onWindowDeactivated(WindowEvent e) {
		// override as needed in subclass
	}

	private void saveLocation() {
		String key = getStateKey();
		// Saved only while the frame is visible and a state key is given.
		if (isVisible() && key != null) {
			WindowStateRegistry.saveWindowState(this, key, getPersistMode(), true);
		}
	}

	/**
	 * Brings the top dialog of this frame, and its custom owner frame, to the front.
	 */
	private synchronized void bringOwnerToFront() {
		// Raising the custom owner activates it, which would call this method again on that frame;
		// skipNextFocus makes that call return early once.
		if (skipActivation) {
			skipActivation = false;
			return;
		}

		BaseDialog firstDialog = BaseDialog.getTopDialog(this);
		if (firstDialog != null) {
			Window firstOwner = firstDialog.getCustomOwner();
			if (firstOwner != null && firstOwner.isVisible() && firstOwner instanceof BaseFrame && firstOwner != this) {
				((BaseFrame) firstOwner).skipNextFocus();
				firstOwner.toFront();
			}
			firstDialog.toFront();
		}
	}

	private void skipNextFocus() {
		skipActivation = true;
	}

	public static Window getCurrentWindow() {
		// The active top dialog is preferred, then the current frame's top dialog, then the frame
		// itself, which can be null.
		BaseDialog currentDialog = BaseDialog.getActiveDialog();
		if (currentDialog != null) {
			return currentDialog;
		}

		Frame frame = BaseFrame.getCurrentFrame();
		if (frame instanceof BaseFrame) {
			BaseDialog topDialog = BaseDialog.getTopDialog((BaseFrame) frame);
			if (topDialog != null) {
				return topDialog;
			}
		}

		return frame;
	}

	public static Frame getCurrentFrame() {
		// Tried in order: the last active frame if visible, then any frame that is active and
		// visible, then any visible frame, then null.
		BaseFrame lastActiveFrame = getLastActiveFrame();
		if (lastActiveFrame != null && lastActiveFrame.isVisible()) {
			return lastActiveFrame;
		}

		Frame[] frames = java.awt.Frame.getFrames();
		for (Frame frame : frames) {
			if (frame.isActive() && frame.isVisible()) {
				return frame;
			}
		}
		for (Frame frame : frames) {
			if (frame.isVisible()) {
				return frame;
			}
		}

		return null;
	}

}
