/*
 * Base class for Swing dialogs. It keeps a stack of open modal dialogs for each owning frame,
 * keeps the dialog's bounds between a hide and the next show, and sizes the dialog from its
 * subclass's default dimensions. setVisible does most of the work. On show it restores the default
 * button and the saved bounds, then pushes the dialog and notifies the static listener. On hide it
 * pops the dialog, marks the owner frame as active and disposes, which saves the current bounds.
 * Sizing runs from computeBounds through getPreferredDimension and computeDimension to toBounds,
 * with a second pass when the content holds aspect-sensitive components. The listener, the active
 * frame and the stacks are static and shared by every instance.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.rollover.WindowRegistry;
import com.formdev.flatlaf.util.SystemInfo;
import com.formdev.flatlaf.util.UIScale;
import com.install4j.api.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Stack;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

@SuppressWarnings("serial")
public abstract class BaseDialog extends JDialog implements MouseHandler, WindowHolder, PropertyChangeListener {

	/**
	 * Called only for modal dialogs whose visibility really changes, and before super.setVisible
	 * runs.
	 */
	public static interface VisibilityListener {
		void onVisibilityChanged(boolean visible, BaseDialog dialog);
	}

	/**
	 * Only one listener exists for all dialogs; setListener replaces the previous one.
	 */
	private static VisibilityListener listener;
	private static BaseFrame activeFrame;
	/**
	 * The stack's top is the most recently shown modal dialog of that frame. Weak keys let a
	 * closed frame's stack be collected. The key is null for dialogs with no BaseFrame ancestor,
	 * which WeakHashMap allows.
	 */
	private static WeakHashMap<BaseFrame, Stack<BaseDialog>> stacksByFrame = new WeakHashMap<>();

	/**
	 * Hides and disposes all tracked dialogs and clears the dialog stacks.
	 */
	public static void disposeAll() {
		for (Stack<BaseDialog> stack : stacksByFrame.values()) {
			// The loop runs over a copy because setVisible(false) calls updateStack, which can pop
			// the live stack and would break its fail-fast iterator.
			for (BaseDialog dialog : new ArrayList<>(stack)) {
				try {
					dialog.setVisible(false);
					dialog.dispose();
				} catch (Throwable e) {
					// A dialog that fails to close does not stop the remaining dialogs from being
					// closed.
					e.printStackTrace();
				}
			}
		}
		// The copy is walked from bottom to top, so lower dialogs are never the top when hidden
		// and are not popped; clearing removes them.
		stacksByFrame.clear();
	}

	public static VisibilityListener getListener() {
		return listener;
	}

	public static BaseFrame getActiveFrame() {
		return activeFrame;
	}

	/**
	 * Only the top of each stack is checked. The first one that is active wins, in map iteration
	 * order.
	 */
	public static BaseDialog getActiveDialog() {
		for (Stack<BaseDialog> stack : stacksByFrame.values()) {
			if (stack != null && !stack.isEmpty()) {
				BaseDialog dialog = stack.peek();
				if (dialog.isActive()) {
					return dialog;
				}
			}
		}
		return null;
	}

	public static BaseDialog getTopDialog(BaseFrame frame) {
		if (stacksByFrame.isEmpty()) {
			return null;
		}

		Stack<BaseDialog> stack = stacksByFrame.get(frame);
		if (stack != null && !stack.isEmpty()) {
			return stack.peek();
		} else {
			return null;
		}
	}

	/**
	 * Subclasses also match. Only modal dialogs ever enter the stacks, so an open non-modal dialog
	 * is never found.
	 */
	public static boolean hasOpenDialog(Class<? extends BaseDialog> aDialogClass) {
		for (Stack<BaseDialog> stack : stacksByFrame.values()) {
			if (stack.stream().anyMatch(p -> aDialogClass.isAssignableFrom(p.getClass()))) {
				return true;
			}
		}

		return false;
	}

	public static void setActiveFrame(BaseFrame frame) {
		activeFrame = frame;
	}

	public static void setListener(VisibilityListener listener) {
		BaseDialog.listener = listener;
	}

	protected String getPanelName() {
		return null;
	}

	protected WindowStateRegistry.PositionMode getSizeMode() {
		return WindowStateRegistry.PositionMode.SIZE_ONLY;
	}

	public BaseDialog(Window owner) {
		// When the owner is a WindowHolder, the window it wraps becomes the real AWT owner.
		super(owner instanceof WindowHolder ? ((WindowHolder) owner).getWindow() : owner);
		initialize();
	}

	@Override
	public void onMousePressed(MouseEvent event) {
		// handle in subclass as needed
	}

	@Override
	public void onMouseReleased(MouseEvent event) {
		// handle in subclass as needed
	}

	/**
	 * Set from getBounds in dispose and applied on the next setVisible. Any explicit setBounds
	 * call clears it.
	 */
	private Rectangle savedBounds;
	/**
	 * Set to true by toBounds; while true, resolveSavedBounds refits only the saved size instead
	 * of reusing the saved location.
	 */
	private boolean boundsFromSize;
	/**
	 * Tells the next windowActivated to recompute the bounds once the window is really on screen.
	 */
	private boolean needsResize;
	/**
	 * The user scale factor at the last check; onScaleChanged compares the current factor with it.
	 */
	private float scaleFactor;

	public void setBounds(int aX, int aY, int aWidth, int aHeight) {
		// While disposed, the call is ignored so the bounds captured in dispose survive. Both
		// setBounds forms reach this method.
		if (!disposed) {
			savedBounds = null;
			super.setBounds(aX, aY, aWidth, aHeight);
		}
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// Cleared first so the setBounds on saved bounds below is not ignored.
			disposed = false;
			if (defaultButton != null) {
				// restore the default button that was cleared before
				getRootPane().setDefaultButton(defaultButton);
				defaultButton = null;
			}
			if (savedBounds != null) {
				// Aspect-sensitive content may size differently once it is laid out, so the bounds
				// are recomputed again on activation.
				if (containsAspectComponent(getContentPane())) {
					needsResize = true;
				}
			}
		}

		if (savedBounds != null) {
			// For example, a dialog hidden at 400x300 gets that size back on the next show, fitted
			// to the screen by toBounds once boundsFromSize is set.
			setBounds(resolveSavedBounds());
			savedBounds = null;
		}

		WindowStateRegistry.updateWindowState(this, visible, getPanelName(), getSizeMode());

		// only update the stack for a visibility change that is actually taken
		if (isModal() && ((visible && !isVisible()) || (!visible && isVisible()))) {
			// Comparing the request with isVisible before super.setVisible means a second
			// setVisible(true) does not push the dialog twice. Non-modal dialogs never enter a
			// stack.
			updateStack(visible);
			if (listener != null) {
				listener.onVisibilityChanged(visible, this);
			}
		}

		if (!visible && isVisible() && getOwner() instanceof BaseFrame) {
			// When a visible dialog is hidden, its BaseFrame owner becomes the active frame.
			activeFrame = (BaseFrame) getOwner();
		}

		super.setVisible(visible);

		if (!visible) {
			// Every hide disposes the dialog, and dispose records the bounds used at the next
			// show.
			dispose();
		}
	}

	/**
	 * Holds the default button that was cleared through the root pane, until setVisible(true) puts
	 * it back.
	 */
	private JButton defaultButton;

	protected JRootPane createRootPane() {
		// The anonymous root pane catches setDefaultButton(null) so that the cleared button can be
		// restored later.
		JRootPane pane = new JRootPane() {

			@Override
			public void setDefaultButton(JButton aDefaultButton) {
				JButton oldDefaultButton = getDefaultButton();
				if (aDefaultButton == null && oldDefaultButton != null) {
					// remember the cleared button so setVisible can restore it
					BaseDialog.this.defaultButton = oldDefaultButton;
				}
				super.setDefaultButton(aDefaultButton);
			}

		};
		return pane;
	}

	private Window customOwner;

	public Window getCustomOwner() {
		return customOwner;
	}

	public void setCustomOwner(Window owner) {
		this.customOwner = owner;
	}

	public Window getParentWindow() {
		// A dialog's parent is its owner, so the cast holds whenever an owner was given.
		return (Window) getParent();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	}

	private boolean disposed;

	public void dispose() {
		// The guard makes repeated calls do nothing, so savedBounds keeps the bounds from the
		// first call.
		if (!disposed) {
			savedBounds = getBounds();
			disposed = true;
			WindowRegistry.unregister(this);

			super.dispose();
		}
	}

	/**
	 * Recomputes the bounds while keeping the current location.
	 */
	public void relocate() {
		Point location = getLocation();
		// Only the size of the computed bounds is used; the dialog stays at its current location.
		Rectangle bounds = computeBounds();
		bounds.setLocation(location);
		setBounds(bounds);
	}

	/**
	 * Clears the stored bounds, forcing recalculation of window size and position.
	 */
	public void clearSavedBounds() {
		this.savedBounds = null;
		needsResize = true;
	}

	public Rectangle computeBounds() {
		// Saved bounds take priority over a fresh computation.
		if (savedBounds != null) {
			return resolveSavedBounds();
		}

		boolean resetSize = shouldResetMinimumSize()
				&& !GraphicsUtils.isAntialiased((Graphics2D) getContentPane().getGraphics());
		if (resetSize) {
			// When the subclass opts in, the old minimum is removed so it cannot hold the computed
			// size, and the result then becomes the new minimum.
			setMinimumSize(null);
		}
		Rectangle bounds = toBounds(getPreferredDimension());
		if (resetSize) {
			setMinimumSize(bounds.getSize());
		}
		return bounds;
	}

	private Rectangle resolveSavedBounds() {
		return boundsFromSize ? toBounds(savedBounds.getSize()) : savedBounds;
	}

	protected boolean shouldResetMinimumSize() {
		return false;
	}

	public Rectangle toBounds(Dimension dim) {
		// Records that the bounds came from a size only. The dimension is fitted using the custom
		// owner, or the parent window if no custom owner is set.
		boundsFromSize = true;
		return SwingUtils.fitToScreen(dim, customOwner == null ? getParentWindow() : customOwner);
	}

	public Dimension getPreferredDimension() {
		Dimension result = computeDimension();
		if (containsAspectComponent(getContentPane())) {
			// compute again for components with a dynamic aspect ratio
			result = computeDimension();
		}
		return result;
	}

	private Dimension computeDimension() {
		invalidateAspectComponents(getContentPane());
		validate();

		float scaleX = 1;
		float scaleY = 1;

		// grow the default size for scale values above 6
		int scale = LafMetrics.getScale();
		if (scale > 6) {
			// For example, a scale of 9 gives 9/6 = 1.5, so a default width of 400 becomes 600.
			scaleX = scaleY = 1f * scale / 6;
		}

		int width = (int) (scaleX * getDefaultWidth());
		int height = (int) (scaleY * getDefaultHeight());

		// A negative default means "at least this, or the preferred size if larger". For example,
		// -300 with a preferred width of 450 gives 450, and with 200 it gives 300.
		if (width < 0 || height < 0) {
			Dimension prefSize = getPreferredSize();
			if (width < 0) {
				width = Math.max(-width, prefSize.width);
			}
			if (height < 0) {
				height = Math.max(-height, prefSize.height);
			}
		}

		Dimension dim = new Dimension(width, height);

		if (usesPreferredSize()) {
			// Here the result comes from the dialog's own preferred size, which includes what the
			// dialog adds around the content pane. Otherwise the requested size is set directly.
			getContentPane().setPreferredSize(dim);
			dim = getPreferredSize();
		} else {
			setSize(dim);
		}

		return dim;
	}

	/**
	 * Depth-first search that does not enter scroll panes, so text inside a scroll pane does not
	 * trigger a second sizing pass.
	 */
	private boolean containsAspectComponent(Container container) {
		int count = container.getComponentCount();
		for (int i = 0; i < count; i++) {
			Component comp = container.getComponent(i);
			if (isAspectComponent(comp)) {
				return true;
			}

			if (comp instanceof Container && !(comp instanceof JScrollPane)) {
				if (((Container) comp).getComponentCount() > 0) {
					if (containsAspectComponent((Container) comp)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Unlike containsAspectComponent, this does descend into scroll panes.
	 */
	private void invalidateAspectComponents(Container container) {
		int count = container.getComponentCount();
		for (int i = 0; i < count; i++) {
			Component comp = container.getComponent(i);
			if (isAspectComponent(comp)) {
				comp.invalidate();
			} else if (comp instanceof Container) {
				if (((Container) comp).getComponentCount() > 0) {
					invalidateAspectComponents((Container) comp);
				}
			}
		}
	}

	private boolean isAspectComponent(Component c) {
		// Text components always count; other components count only when the MigLayout client
		// property is Boolean.TRUE.
		return (c instanceof JTextComponent
				|| (c instanceof JComponent && Boolean.TRUE.equals(((JComponent) c).getClientProperty("migLayout.dynamicAspectRatio"))));
	}

	protected boolean shouldRememberBounds() {
		return true;
	}

	protected boolean usesPreferredSize() {
		return false;
	}

	/**
	 * May be negative; see computeDimension for what that means.
	 */
	protected abstract int getDefaultWidth();

	protected abstract int getDefaultHeight();

	@Override
	public Window getWindow() {
		return this;
	}

	protected void installMinSizeGuard() {
		// Subclasses opt in. For example, a resize to 300x500 with a minimum of 400x350 snaps to
		// 400x500, and the resize event that follows finds nothing to fix.
		addComponentListener(new ComponentAdapter() {

			@Override
			public void componentResized(ComponentEvent e) {
				int w = getWidth();
				int h = getHeight();
				boolean resize = false;

				int minWidth = getMinWidth();
				if (w < minWidth) {
					resize = true;
					w = minWidth;
				}

				int minHeight = getMinHeight();
				if (h < minHeight) {
					resize = true;
					h = minHeight;
				}

				if (resize) {
					setSize(w, h);
				}
			}

		});
	}

	protected int getMinWidth() {
		return getDefaultWidth();
	}

	protected int getMinHeight() {
		return getDefaultHeight();
	}

	public void setTitle(String text) {
		super.setTitle(text);
	}

	protected void setContentPanel(JPanel content) {
		Container contentPanel = getContentPane();
		contentPanel.setFocusable(false);
		contentPanel.setLayout(new BorderLayout());
		contentPanel.add(content, BorderLayout.CENTER);
	}

	private void initialize() {
		// The scale is recorded before the listeners are registered, so onScaleChanged sees a
		// baseline.
		scaleFactor = UIScale.getUserScaleFactor();
		ComponentConfigurer.addListener(this, BaseDialog::configureTitleBar);
		ComponentConfigurer.addListener(this, BaseDialog::onScaleChanged);
		ComponentConfigurer.registerWindow(this);

		if (SystemInfo.isMacFullWindowContentSupported) {
			getContentPane().setBackground(getTitleBarColor());
			enableFullWindowContent();
		}

		addWindowListener(new WindowAdapter() {
			// Belongs to each dialog, so only its first activation counts for the Linux resize.
			boolean first = true;

			public void windowActivated(WindowEvent e) {
				if ((Util.isLinux() && first) || needsResize) {
					setBounds(computeBounds());
					needsResize = false;
				}
				if (Util.isMacOS()) {
					repaint();
				}
				first = false;
			}

			@Override
			public void windowOpened(WindowEvent e) {
				if (Util.isMacOS()) {
					repaint();
				}
			}
		});

		Window.Type type = getWindowType();
		if (type != null) {
			setType(type);
		}

		// Packing last means the layout reflects the background, window type and listeners set
		// above.
		pack();
	}

	private void onScaleChanged() {
		// When visible the new bounds apply at once; when hidden with saved bounds the change
		// waits for the next activation through needsResize.
		if (UIScale.getUserScaleFactor() != scaleFactor) {
			if (isVisible()) {
				setBounds(computeBounds());
				if (containsAspectComponent(getContentPane())) {
					// apply once more for components with a dynamic aspect ratio
					setBounds(computeBounds());
				}
			} else if (savedBounds != null) {
				needsResize = true;
			}
			scaleFactor = UIScale.getUserScaleFactor();
			revalidate();
		}
	}

	protected Window.Type getWindowType() {
		return null;
	}

	protected void configureTitleBar() {
		getRootPane().putClientProperty("JRootPane.titleBarBackground", getTitleBarColor());
	}

	protected Color getTitleBarColor() {
		return getDefaultBackground();
	}

	protected Color getDefaultBackground() {
		return GuiUtils.getUiColor("Panel.background");
	}

	private void updateStack(boolean visible) {
		// When the owner is not the current top dialog, a warning is printed but the dialog is
		// still pushed. It is popped only if it is on top, so hiding a lower dialog leaves it in
		// the stack.
		Stack<BaseDialog> stack = getStack();
		if (visible) {
			if (!stack.empty()) {
				BaseDialog parent = stack.peek();
				Window owner = getOwner();
				if (owner != null && parent != owner) {
					System.out.println(
							"warning: " + getClass() + " should have " + parent.getClass() + " as parent but has "
									+ owner.getClass() + ", parent frame is " + getParentFrame());
				}
			}
			stack.push(this);
		} else if (!stack.empty() && stack.peek() == this) {
			stack.pop();
		}
	}

	public BaseFrame getParentFrame() {
		return (BaseFrame) SwingUtilities.getAncestorOfClass(BaseFrame.class, this);
	}

	private Stack<BaseDialog> getStack() {
		// The stack is created on first use; dialogs without a BaseFrame ancestor share the stack
		// under the null key.
		return stacksByFrame.computeIfAbsent(getParentFrame(), k -> new Stack<BaseDialog>());
	}

	/**
	 * Diagnostic that prints every button icon with zero width or height, followed by the chain of
	 * its parents. It does not look inside the children of a JButton.
	 */
	public static void checkIcons(Window window) {
		checkIconSizes(window.getComponents());
	}

	private static void checkIconSizes(Component[] components) {
		if (components == null) {
			return;
		}
		for (Component component : components) {
			if (component instanceof JButton) {
				JButton button = (JButton) component;
				Icon icon = button.getIcon();
				if (icon != null && (icon.getIconHeight() == 0 || icon.getIconWidth() == 0)) {
					System.out.println("icon with zero dimensions " + icon);
					Component comp = component;
					while (comp != null) {
						System.out.println(comp);
						comp = comp.getParent();
					}
				}
			} else if (component instanceof Container) {
				checkIconSizes(((Container) component).getComponents());
			}
		}
	}

	public void enableFullWindowContent() {
		JRootPane rootPane = getRootPane();

		// we want transparent title bar on macOS
		BaseFrame.applyRootPaneStyle(rootPane);
		applyTitleBarStyle();
	}

	private void applyTitleBarStyle() {
		if (SystemInfo.isMacFullWindowContentSupported) {
			if (supportsFullWindowContent()) {
				// The content pane is cast to JPanel; padding applies only when the platform
				// supports full window content and the subclass allows it.
				FontPreferences.applyTopPadding((JPanel) getContentPane());
			}
		}
	}

	@Override
	public void setContentPane(Container contentPane) {
		super.setContentPane(contentPane);
		// A replaced content pane gets the same background and top padding as the original one.
		contentPane.setBackground(getTitleBarColor());
		applyTitleBarStyle();
	}

	protected boolean supportsFullWindowContent() {
		return true;
	}

}
