/*
 * Provides a base JDialog that keeps a static stack of the modal dialogs currently shown, so other
 * windows can find and raise the topmost one, and that sizes and centers itself from a subclass
 * base size. Showing or hiding a modal dialog pushes or pops it and notifies an optional static
 * ModalListener, and hiding a dialog owned by a CascadingFrame records that frame. computeBounds
 * derives a size from the base size, platform scaling and the preferred size, then centers it over
 * the owner or the screen. The class also supplies the root pane that CascadingFrame uses, which
 * changes default-button colors on newer macOS.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.rollover.WindowRegistry;
import com.install4j.api.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

public abstract class StackedDialog extends JDialog implements WindowHolder, PropertyChangeListener {

	public interface ModalListener {
		public void onModalChanged(boolean modal, StackedDialog modalComponent);
	}

	private static ModalListener modalListener;

	/**
	 * The top is the latest modal dialog shown and not yet hidden; CascadingFrame reads it to
	 * raise dialogs and to find the active window.
	 */
	private static Stack<StackedDialog> dialogStack = new Stack<>();

	private static CascadingFrame lastFrame;

	/**
	 * Used for centering and by CascadingFrame focus handling; it is separate from the AWT owner
	 * given to the constructor.
	 */
	private Window ownerWindow;

	/**
	 * The stack is copied first because hiding a modal dialog pops it through setBusy while the
	 * loop runs; failures are printed and the remaining dialogs are still closed, and the final
	 * clear drops entries that were not on top when hidden.
	 */
	public static void closeAll() {
		List<StackedDialog> openDialogs = new ArrayList<>(dialogStack);
		openDialogs.forEach(dialog -> {
			try {
				dialog.setVisible(false);
				dialog.dispose();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		});
		dialogStack.clear();
	}

	public static ModalListener getModalListener() {
		return modalListener;
	}

	public static CascadingFrame getLastFrame() {
		return lastFrame;
	}

	public static StackedDialog getTopDialog() {
		return dialogStack.isEmpty() ? null : dialogStack.peek();
	}

	/**
	 * Matches subclasses of the given class as well, because it tests assignability.
	 */
	public static boolean isOpen(Class<? extends StackedDialog> dialogClass) {
		return dialogStack.stream().anyMatch(dlg -> dialogClass.isAssignableFrom(dlg.getClass()));
	}

	public static void setLastFrame(CascadingFrame frame) {
		lastFrame = frame;
	}

	public static void setModalListener(ModalListener modalListener) {
		StackedDialog.modalListener = modalListener;
	}

	public StackedDialog(Window parent) {
		// A WindowHolder parent is replaced by the window it reports, so a wrapper can stand in for
		// the real owner.
		super(parent instanceof WindowHolder ? ((WindowHolder) parent).getWindow() : parent);
		initialize();
	}

	/**
	 * Subclasses return a key to have the registry track this dialog.
	 */
	protected String getPreferenceKey() {
		return null;
	}

	protected WindowStateRegistry.PositionMode getSizeMode() {
		return WindowStateRegistry.PositionMode.SIZE_ONLY;
	}

	@Override
	public void setVisible(boolean b) {
		WindowStateRegistry.updateWindowState(this, b, getPreferenceKey(), getSizeMode());
		// Only a real change counts, showing while hidden or hiding while visible, so repeated
		// calls never push a dialog twice; non-modal dialogs never enter the stack.
		if (isModal()) {
			if (b && !isVisible() || !b && isVisible()) {
				setBusy(b);
				if (modalListener != null) {
					modalListener.onModalChanged(b, this);
				}
			}
		}
		// Checked before super.setVisible, while isVisible still reports the old state.
		if (!b && isVisible() && getOwner() instanceof CascadingFrame) {
			lastFrame = (CascadingFrame) getOwner();
		}
		super.setVisible(b);
	}

	public Window getOwnerWindow() {
		return ownerWindow;
	}

	public void setOwnerWindow(Window ownerWindow) {
		this.ownerWindow = ownerWindow;
	}

	public Window getParentWindow() {
		return (Window) getParent();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if(evt.getPropertyName().equals("lookAndFeel")) {
			SwingUtilities.updateComponentTreeUI(this);
			onLookAndFeelChanged();
		}
	}

	@Override
	public void dispose() {
		UIManager.removePropertyChangeListener(this);
		WindowRegistry.unregister(this);
		super.dispose();
	}

	/**
	 * Keeps the current location and replaces only the size with a freshly computed one.
	 */
	public void relocate() {
		Point p = getLocation();
		Rectangle rect = computeBounds();
		rect.setLocation(p);
		setBounds(rect);
	}

	/**
	 * When the hook returns true, the old minimum size is cleared so it cannot hold back the
	 * measurement, then set to the result so the dialog cannot be shrunk below it.
	 */
	public Rectangle computeBounds() {
		if (shouldResetMinimumSize())
			setMinimumSize(null);
		Rectangle bounds = computeBoundsFor(computePreferredSize());
		if (shouldResetMinimumSize())
			setMinimumSize(bounds.getSize());
		return bounds;
	}

	protected boolean shouldResetMinimumSize() {
		return false;
	}

	/**
	 * Without a visible owner the rectangle is centered on the whole default screen at origin 0,0.
	 */
	public Rectangle computeBoundsFor(Dimension size) {
		Rectangle bounds;
		Window owner = ownerWindow != null ? ownerWindow : getParentWindow();
		if (owner != null && owner.isVisible())
			bounds = owner.getBounds();
		else {
			Point cp = new Point(0, 0);
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			bounds = new Rectangle(cp, d);
		}

		// center a rectangle of the requested size over the owner or the screen
		int dx = bounds.width - size.width;
		int dy = bounds.height - size.height;

		// Example: owner at 100,100 sized 800x600 and a size of 500x300 give dx and dy of 300, so
		// the bounds become 250,250 sized 500x300; a size larger than the owner gives negative
		// deltas and shifts up and left.
		bounds.x += dx / 2;
		bounds.width -= dx;
		bounds.y += dy / 2;
		bounds.height -= dy;

		SwingLafUtils.keepOnScreen(bounds);
		return bounds;
	}

	/**
	 * Components whose height depends on their width can change the preferred size once a width is
	 * set, so the size is computed a second time after the first pass.
	 */
	public Dimension computePreferredSize() {
		Dimension result = computeSize();
		if (containsAspectComponent(getContentPane())) {
			result = computeSize();
		}
		return result;
	}

	/**
	 * Invalidates aspect components, validates, scales the base size, resolves negative bases
	 * against the preferred size, then either fixes the content pane's preferred size or sizes the
	 * window directly.
	 */
	private Dimension computeSize() {
		invalidateAspectComponents(getContentPane());
		validate();
		float vscale = 1.0f;

		float hscale = 1.0f;

		// scale the base size up on Linux, Solaris and macOS
		if ((Util.isLinux() || Util.isSolaris() || Util.isMacOS()) && isScaledPlatform()) {
			hscale = 1.15f;
			// Example: a base height of 500 becomes 550 through the 1.1 factor, while a base
			// height of 650 or more is not scaled vertically.
			if (getBaseHeight() < 650) {
				vscale = 1.1f;
			}
		}

		// The cast truncates, and a negative base is scaled too, so -500 becomes -575 and then
		// means at least 575.
		int width = (int) (hscale * getBaseWidth());
		int height = (int) (vscale * getBaseHeight());

		// negative base sizes are minimum values for the preferred size
		if (width < 0 || height < 0) {
			Dimension pd = getPreferredSize();
			if (width < 0) {
				width = Math.max(-width, pd.width);
			}
			if (height < 0) {
				height = Math.max(-height, pd.height);
			}
		}

		Dimension result = new Dimension(width, height);
		// Here the content pane gets the computed size as its preferred size and the dialog's own
		// preferred size is returned; otherwise the window itself is resized.
		if (usesPreferredSizeOnly()) {
			getContentPane().setPreferredSize(result);
			result = getPreferredSize();
		} else {
			setSize(result);
		}
		return result;
	}

	private boolean containsAspectComponent(Container container) {
		int count = container.getComponentCount();
		for (int i = 0; i < count; i++) {
			Component comp = container.getComponent(i);
			if (isAspectComponent(comp))
				return true;
			// Recurses only into non-empty containers, and an aspect component is not searched
			// further.
			if (comp instanceof Container && ((Container) comp).getComponentCount() > 0)
				if (containsAspectComponent((Container) comp)) {
					return true;
				}
		}
		return false;
	}

	private void invalidateAspectComponents(Container container) {
		int count = container.getComponentCount();
		for (int i = 0; i < count; i++) {
			Component comp = container.getComponent(i);
			if (isAspectComponent(comp))
				comp.invalidate();
			else if (comp instanceof Container && ((Container) comp).getComponentCount() > 0)
				invalidateAspectComponents((Container) comp);
		}
	}

	/**
	 * Any JComponent can opt in through the client property besides text components.
	 */
	private boolean isAspectComponent(Component comp) {
		return (comp instanceof JEditorPane || comp instanceof JTextComponent || comp instanceof JComponent
				&& Boolean.TRUE.equals(((JComponent) comp).getClientProperty("migLayout.dynamicAspectRatio")));
	}

	protected boolean isScaledPlatform() {
		return true;
	}

	protected boolean usesPreferredSizeOnly() {
		return false;
	}

	protected abstract int getBaseWidth();

	protected abstract int getBaseHeight();

	@Override
	public Window getWindow() {
		return this;
	}

	protected void onLookAndFeelChanged() {
	}

	/**
	 * Takes effect only when a subclass calls it; whenever the dialog is resized below
	 * getMinimumWidth or getMinimumHeight it is set back. Example: minimum width 600 and a drag to
	 * 500 restores the width to 600 and keeps the height.
	 */
	protected void installResizeGuard() {
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				boolean adjust = false;
				int width = StackedDialog.this.getWidth();
				int height = StackedDialog.this.getHeight();
				int minWidth = getMinimumWidth();
				if (width < minWidth) {
					width = minWidth;
					adjust = true;
				}
				int minHeight = getMinimumHeight();
				if (height < minHeight) {
					height = minHeight;
					adjust = true;
				}
				if (adjust) {
					StackedDialog.this.setSize(width, height);
				}
			}
		});
	}

	protected int getMinimumWidth() {
		return getBaseWidth();
	}

	protected int getMinimumHeight() {
		return getBaseHeight();
	}

	protected void setMainPanel(JPanel mainPanel) {
		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		cp.add(mainPanel, BorderLayout.CENTER);
	}

	/**
	 * On macOS the dialog is repainted on activation and opening; pack runs last, after the
	 * listeners are in place.
	 */
	private void initialize() {
		setBackground(UIManager.getColor("control"));
		UIManager.addPropertyChangeListener(this);
		if (Util.isMacOS()) {
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowActivated(WindowEvent e) {
					repaint();
				}

				@Override
				public void windowOpened(WindowEvent e) {
					repaint();
				}
			});
		}
		pack();
	}

	/**
	 * A dialog whose owner is not the current top dialog gets a warning but is still pushed; a pop
	 * happens only when this dialog is on top, so hiding one lower in the stack leaves its entry.
	 */
	private void setBusy(boolean b) {
		if (b) {
			if (!dialogStack.empty()) {
				StackedDialog topDialog = dialogStack.peek();
				Window owner = getOwner();
				if (owner != null && topDialog != owner)
					System.out.println("warning: " + getClass() + " should have " + topDialog.getClass() + " as parent but has " + owner.getClass());
			}
			dialogStack.push(this);
		} else if (!dialogStack.empty() && dialogStack.peek() == this) {
			dialogStack.pop();
		}
	}

	/**
	 * Prints every JButton whose icon has zero width or height, followed by its chain of parents.
	 */
	public static void checkIcons(Window w) {
		checkIconsIn(w.getComponents());
	}

	private static void checkIconsIn(Component[] cs) {
		if (cs == null)
			return;
		for (Component c : cs) {
			if (c instanceof JButton) {
				Icon icon = ((JButton) c).getIcon();
				if (icon != null && (icon.getIconHeight() == 0 || icon.getIconWidth() == 0)) {
					System.out.println("icon with zero dimensions " + icon);
					Component p = c;
					while (p != null) {
						System.out.println(p);
						p = p.getParent();
					}
				}
			} else if (c instanceof Container) {
				checkIconsIn(((Container) c).getComponents());
			}
		}
	}

	@Override
	protected JRootPane createRootPane() {
		JRootPane rp = createDefaultButtonRootPane();
		if (rp != null)
			return rp;
		return super.createRootPane();
	}

	/**
	 * Returns null on other platforms, so callers fall back to the standard root pane. Each new
	 * default button turns white and follows Frame.active between white and its earlier color, and
	 * the previous default button is reset to the look-and-feel foreground.
	 */
	public static JRootPane createDefaultButtonRootPane() {
		if (SwingLafUtils.isMacOsElCapitanOrLater()) {
			// the default button shows white text while its frame is active
			JRootPane rp = new JRootPane() {
				private JButton defaultButton;

				@Override
				public void setDefaultButton(JButton defaultButton) {
					if (this.defaultButton != null && this.defaultButton != defaultButton) {
						this.defaultButton.setForeground(UIManager.getColor("Button.foreground"));
					}
					if (defaultButton != null) {
						Color defaultFg = defaultButton.getForeground();
						Color selectedFg = Color.WHITE;
						defaultButton.setForeground(selectedFg);
						defaultButton.addPropertyChangeListener("Frame.active", e -> defaultButton.setForeground(((Boolean) e.getNewValue()).booleanValue() ? selectedFg : defaultFg));
						this.defaultButton = defaultButton;
					}
					super.setDefaultButton(defaultButton);
				}
			};
			rp.setOpaque(true);
			return rp;
		}
		return null;
	}
}
