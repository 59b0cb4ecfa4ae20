/*
 * Base for application dialogs that tracks modal dialogs on one stack per owning BaseFrame, sizes
 * itself from subclass base sizes scaled by ThemeColors.scale, and remembers its bounds between
 * showings. Hiding always disposes, dispose saves the current bounds, and the next
 * setVisible(true) reapplies them, re-centred if they were computed through computeBoundsFor. Text
 * components and components flagged with the "migLayout.dynamicAspectRatio" client property get a
 * second sizing pass and, after reshowing, a fresh bounds computation on the next activation. The
 * constructor installs the title bar, registers the window, adds activation listeners and packs.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.expansion.ExpansionPopup;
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
public abstract class BaseDialog extends JDialog implements DialogContract, WindowProvider, PropertyChangeListener {

	public interface DialogVisibilityListener {
		/**
		 * Called when a modal dialog becomes active (visible) or inactive (hidden).
		 */
		void onVisibilityChanged(boolean active, BaseDialog dialog);
	}
	
	/**
	 * One listener for all dialogs, told on each real show or hide of a modal dialog.
	 */
	private static DialogVisibilityListener visibilityListener;
	
	/**
	 * Hides and disposes all dialogs on the dialog stacks.
	 */
	public static void closeAllDialogs() {
		for (Stack<BaseDialog> s : dialogStacks.values()) {
			// Iterates a copy because setVisible(false) pops the dialog from this same stack,
			// which would break iteration over the original.
			for (BaseDialog d : new ArrayList<>(s)) {
				try {
					d.setVisible(false);
					d.dispose();
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		
		dialogStacks.clear();
	}
	
	public static DialogVisibilityListener getVisibilityListener() {
		return visibilityListener;
	}
	
	/**
	 * Returns the owner frame of the most recently hidden dialog.
	 */
	public static BaseFrame getLastParentFrame() {
		return lastParentFrame;
	}
	
	/**
	 * Returns the top dialog of a dialog stack if that dialog is active,
	 * or null if there isn't any.
	 */
	public static BaseDialog findActiveDialog() {
		for (Stack<BaseDialog> dialogStack : dialogStacks.values()) {
			if (dialogStack != null && !dialogStack.isEmpty()) {
				BaseDialog activeDialog = dialogStack.peek();
				// Only each stack's top is checked, and the first active one wins; WeakHashMap
				// gives no order between frames.
				if (activeDialog.isActive()) {
					return activeDialog;
				}
			}
		}
		
		return null;
	}
	
	public static BaseDialog findTopDialog(BaseFrame parentFrame) {
		if (dialogStacks.isEmpty()) {
			return null;
		}
		
		// Dialogs with no BaseFrame ancestor are kept under the null key, so findTopDialog(null)
		// returns the top of that shared stack.
		Stack<BaseDialog> stack = dialogStacks.get(parentFrame);
		return stack == null || stack.isEmpty() ? null : stack.peek();
	}
	
	public static boolean isDialogOpen(Class<? extends BaseDialog> dialogClass) {
		for (Stack<BaseDialog> dialogStack : dialogStacks.values()) {
			// Uses isAssignableFrom, so an open subclass of dialogClass also counts.
			if (dialogStack.stream().anyMatch(dialog -> dialogClass.isAssignableFrom(dialog.getClass()))) {
				return true;
			}
		}
		
		return false;
	}
	
	public static void setLastParentFrame(BaseFrame lastParentFrame_) {
		lastParentFrame = lastParentFrame_;
	}

	public static void setVisibilityListener(DialogVisibilityListener visibilityListener_) {
		visibilityListener = visibilityListener_;
	}

	/**
	 * Weak keys let a frame's stack go away once nothing else refers to the frame.
	 */
	private static WeakHashMap<BaseFrame, Stack<BaseDialog>> dialogStacks = new WeakHashMap<>();
	private static BaseFrame lastParentFrame;
	
	/**
	 * When set, dialogs are centred on this window instead of the owner.
	 */
	private Window explicitParent;
	/**
	 * Set by dispose and cleared when shown; while set, setBounds is ignored so the bounds saved
	 * by dispose survive.
	 */
	private boolean disposed;

	private JButton savedDefaultButton;

	/**
	 * Saved by dispose, reapplied by the next setVisible, and dropped by any effective setBounds
	 * or by markBoundsForReset.
	 */
	private Rectangle savedBounds;
	
	/**
	 * Becomes true once computeBoundsFor has run; after that, saved bounds keep only their size
	 * and are re-centred.
	 */
	private boolean boundsScaled;

	private boolean needsBoundsReset;
	
	public BaseDialog(final Window parent) {
		// A WindowProvider owner is unwrapped to the Window it provides.
		super(parent instanceof WindowProvider ? ((WindowProvider)parent).getWindow() : parent);
		
		onActivate();
	}
	
	protected String getPersistenceKey() {
		return null;
	}
	
	protected WindowBoundsStore.PlacementMode getSizeMode() {
		return WindowBoundsStore.PlacementMode.SIZE_ONLY;
	}
	
	@Override
	public void handleMousePressed(MouseEvent evt) {
	}

	@Override
	public void handleMouseReleased(MouseEvent evt) {
	}
	
	@Override
	public void setBounds(int x, int y, int width, int height) {
		if (!disposed) {
			savedBounds  = null;
			super.setBounds(x, y, width, height);
		}
	}
	
	@Override
	public void setVisible(boolean b) {
		if (b) {
			disposed = false;
			
			if (savedDefaultButton != null) {
				getRootPane().setDefaultButton(savedDefaultButton);
				savedDefaultButton = null;
			}
			
			// Dynamic content is re-measured on the next activation instead of relying only on the
			// saved bounds.
			if (savedBounds != null && containsDynamicComponent(getContentPane())) {
				needsBoundsReset = true;
			}
		}
		
		if (savedBounds != null) {
			setBounds(getScaledSavedBounds());
			savedBounds = null;
		}
		
		WindowBoundsStore.handleVisibilityChange(this, b, getPersistenceKey(), getSizeMode());
		
		// Only a real transition counts: showing a hidden dialog or hiding a visible one, so
		// repeated calls neither push twice nor notify twice.
		if (isModal() && (b && !isVisible() || !b && isVisible())) {
			setActive(b);
			if (visibilityListener != null) {
				visibilityListener.onVisibilityChanged(b, this);
			}		
		}
		
		// Checked before super.setVisible hides the dialog, while isVisible is still true.
		if (!b && isVisible() && getOwner() instanceof BaseFrame) {
			lastParentFrame = (BaseFrame)getOwner();
		}
		
		super.setVisible(b);
		// Every hide disposes, which saves the bounds for the next showing.
		if (!b) {
			dispose();
		}
	}
	
	@Override
	protected JRootPane createRootPane() {
		return new JRootPane() {
			@Override
			public void setDefaultButton(JButton defaultButton) {
				JButton oldDefaultButton = getDefaultButton();
				
				// A cleared default button is remembered so setVisible(true) can put it back.
				if (defaultButton == null && oldDefaultButton != null) {
					savedDefaultButton = oldDefaultButton;
				}

				super.setDefaultButton(defaultButton);
			}
		};
	}
	
	public Window getExplicitParent() {
		return explicitParent;
	}
	
	public void setExplicitParent(Window explicitParent) {
		this.explicitParent = explicitParent;
	}
	
	public Window getParentWindow() {
		return (Window)getParent();
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	}
	
	public void dispose() {
		if (!disposed) {
			savedBounds = getBounds();
			disposed = true;
			ExpansionPopup.disposeHostWindowsOf(this);
			super.dispose();
		}
	}
	
	public void refreshBoundsKeepingLocation() {
		Point pt = getLocation();
		Rectangle bounds = computeBounds();
		bounds.setLocation(pt);
		setBounds(bounds);
	}
	
	public void markBoundsForReset() {
		savedBounds = null;
		needsBoundsReset = true;
	}
	
	public Rectangle computeBounds() {
		// Saved bounds take precedence over a fresh computation.
		if (savedBounds != null) {
			return getScaledSavedBounds();
		}
		
		// The minimum size is cleared before measuring so it cannot hold the size up, then set to
		// the computed size; this happens only when the subclass asks and the display is not
		// HiDPI.
		boolean needsMinSizeReset = needsMinimumSizeReset() && !HiDpiUtil.isHiDpi((Graphics2D)getContentPane().getGraphics());
		
		if (needsMinSizeReset) {
			setMinimumSize(null);
		}
		
		Rectangle bounds;
		Dimension size = computeContentSize();

		bounds = computeBoundsFor(size);

		if (needsMinSizeReset) {
			setMinimumSize(bounds.getSize());
		}
		
		return bounds;
	}

	private Rectangle getScaledSavedBounds() {
		return boundsScaled ? computeBoundsFor(savedBounds.getSize()) : savedBounds;
	}
	
	protected boolean needsMinimumSizeReset() {
		return false;
	}

	public Rectangle computeBoundsFor(Dimension size) {
		boundsScaled = true;
		// The explicit parent, if set, is the window the dialog is centred on.
		return ScreenBounds.centeredBounds(size, explicitParent != null ? explicitParent : getParentWindow());
	}
	
	public Dimension computeContentSize() {
		Dimension size = applySize();
		
		// Sized a second time when dynamic components exist, since their preferred size depends on
		// the size set by the first pass.
		if (containsDynamicComponent(getContentPane())) {
			size = applySize();
		}
		
		return size;
	}

	/**
	 * Computes the base size, scaled by the UI scale, and applies it
	 * either to the dialog or to the content pane.
	 */
	private Dimension applySize() {
		invalidateDynamicComponents(getContentPane());
		
		validate();
		
		float h = 1;
		float w = 1;
		
		// Scales above 6 grow the base size proportionally: scale 9 gives 1.5, so a base width of
		// 400 becomes 600; 6 or below leaves it unchanged.
		int scale = ThemeColors.scale;
		if (scale > 6) {
			w = h = 1f * scale / 6;
		}
		
		int baseWidth = (int)(w * getBaseWidth());
		int baseHeight = (int)(h * getBaseHeight());
		
		// A negative base means "at least this much": -300 with a preferred width of 350 gives
		// 350, with 250 gives 300.
		if (baseWidth < 0 || baseHeight < 0) {
			Dimension pref = getPreferredSize();
			if (baseWidth < 0) {
				baseWidth = Math.max(-baseWidth, pref.width);
			}
			if (baseHeight < 0) {
				baseHeight = Math.max(-baseHeight, pref.height);
			}
		}
		
		Dimension ret = new Dimension(baseWidth, baseHeight);
		
		// When the content pane gets the base size, the dialog's own preferred size, including
		// decorations, is returned.
		if (usesPreferredContentSize()) {
			getContentPane().setPreferredSize(ret);
			ret = getPreferredSize();
		}
		else {
			setSize(ret);
		}
		
		return ret;
	}
	
	private boolean containsDynamicComponent(Container c) {
		int n = c.getComponentCount();
		for (int i = 0; i < n; i++) {
			Component comp = c.getComponent(i);
			if (isDynamicAspectComponent(comp)) {
				return true;
			}
			else if (comp instanceof Container && !(comp instanceof JScrollPane) && ((Container)comp).getComponentCount() > 0) {
				if (containsDynamicComponent((Container)comp)) {
					return true;
				}
			}
		}
		
		return false;
	}

	
	private void invalidateDynamicComponents(Container c) {
		int n = c.getComponentCount();
		for (int i = 0; i < n; i++) {
			Component comp = c.getComponent(i);
			if (isDynamicAspectComponent(comp)) {
				comp.invalidate();
			}
			else if (comp instanceof Container && ((Container)comp).getComponentCount() > 0) {
				invalidateDynamicComponents((Container)comp);
			}
		}
	}

	/**
	 * Returns true if the size of the component changes as the size of the dialog changes.
	 */
	private boolean isDynamicAspectComponent(Component comp) {
		return comp instanceof JTextComponent || comp instanceof JComponent && Boolean.TRUE.equals(((JComponent)comp).getClientProperty("migLayout.dynamicAspectRatio"));
	}

	protected boolean shouldRememberBounds() {
		return true;
	}
	
	/**
	 * Returns true if the base size is applied to the content pane, so that
	 * the dialog becomes larger by its window decorations; returns false if
	 * the base size is applied to the whole dialog.
	 */
	protected boolean usesPreferredContentSize() {
		return false;
	}

	protected abstract int getBaseWidth();
	protected abstract int getBaseHeight();
	
	public Window getWindow() {
		return this;
	}

	protected void installMinimumSizeListener() {
		addComponentListener(new ComponentAdapter() {
			// Clamps each dimension to its minimum; the resulting setSize fires another resize
			// that finds nothing to change.
			public void componentResized(ComponentEvent evt) {
				int w = getWidth();
				int h = getHeight();
				boolean changed = false;
				int minw = getMinWidth();
				if (w < minw) {
					changed = true;
					w = minw;
				}
				int minh = getMinHeight();
				if (h < minh) {
					changed = true;
					h = minh;
				}
				if (changed) {
					setSize(w, h);
				}
			}
		});
	}
	
	protected int getMinWidth() {
		return getBaseWidth();
	}
	
	protected int getMinHeight() {
		return getBaseHeight();
	}
	
	public void setTitle(String title) {
		super.setTitle(title);
	}
	
	protected void setContentPanel(JPanel contentPanel) {
		Container cp = getContentPane();
		
		cp.setFocusable(false);
		
		cp.setLayout(new BorderLayout());
		
		cp.add(contentPanel, BorderLayout.CENTER);
	}

	private void onActivate() {
		ComponentHelper.installTitleBar(this, BaseDialog::applyTitleBarColor);
		
		ComponentHelper.registerWindow(this);
		
		addWindowListener(new WindowAdapter() {
			boolean firstActivation = true;
			
			@Override
			public void windowActivated(WindowEvent event) {
				// On Linux the first activation recomputes the bounds; elsewhere only a pending
				// reset does.
				if ((Util.isLinux() && firstActivation) || needsBoundsReset) {
					setBounds(computeBounds());
					needsBoundsReset = false;
				}
				
				if (Util.isMacOS()) {
					repaint();
				}
				
				firstActivation = false;
			}
			
			@Override
			public void windowOpened(WindowEvent event) {
				if (Util.isMacOS()) {
					repaint();
				}
			}
		});
		
		Type windowType = getWindowType();
		if (windowType != null) {
			setType(windowType);
		}
		
		pack();
	}

	protected Window.Type getWindowType() {
		return null;
	}

	protected void applyTitleBarColor() {
		getRootPane().putClientProperty("JRootPane.titleBarBackground", getTitleBarColor());
	}

	protected Color getTitleBarColor() {
		return getDefaultPanelColor();
	}
	
	protected Color getDefaultPanelColor() {
		return SwingUtils.getUiColor("Panel.background");
	}
	
	private void setActive(boolean b) {
	    Stack<BaseDialog> dialogStack = getDialogStack();
		
		if (b) {
			// A dialog whose owner is not the dialog below it only causes a warning; it is still
			// pushed.
			if (!dialogStack.empty()) {
				BaseDialog parent = dialogStack.peek();
				final Window owner = getOwner();
				if (owner != null && parent != owner) {
					System.out.println("warning: " + getClass() + " should have " + parent.getClass() + " as parent but has " + owner.getClass() + ", parent frame is " + getParentFrame());
				}
			}

			dialogStack.push(this);
		}
		else if (!dialogStack.empty() && dialogStack.peek() == this) {
			dialogStack.pop();
		}
	}
	
	public BaseFrame getParentFrame() {
		return (BaseFrame)SwingUtilities.getAncestorOfClass(BaseFrame.class, this);
	}

	private Stack<BaseDialog> getDialogStack() {
	    // The stack for the nearest BaseFrame ancestor, created on first use; a dialog without one
	    // uses the null key.
	    return dialogStacks.computeIfAbsent(getParentFrame(), k -> new Stack<>());
	}

	public static void checkButtonIcons(Window w) {
		checkComponentIcons(w.getComponents());
	}

	private static void checkComponentIcons(Component[] comps) {
		if (comps == null) {
			return;
		}
		
		for (Component comp : comps) {
			if (comp instanceof JButton) {
				Icon icon = ((JButton)comp).getIcon();
				// Prints each button icon with zero width or height together with the button's
				// chain of ancestors, recursing through all containers.
				if (icon != null && (icon.getIconHeight() == 0 || icon.getIconWidth() == 0)) {
					System.out.println("icon with zero dimensions " + icon);
					for (Component c = comp; c != null; c = c.getParent()) {
						System.out.println(c);
					}
				}
			}
			else if (comp instanceof Container) {
				checkComponentIcons(((Container)comp).getComponents());
			}
		}
	}
}
