package com.welneria.framework.gui;

import com.install4j.runtime.beans.LazyUiManagerColor;
import com.jidesoft.plaf.UIDefaultsLookup;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.ResizableWindow;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Base class for JidePopups that can be pinned open.
 */
public abstract class PinnablePopup extends JidePopup
{
	private static final Icon lockIcon = CommonIcons.loadCommonIcon("lock_10.png");
	private static final Icon removeIcon = CommonIcons.loadCommonIcon("remove_10.png");
	private static final Dimension BUTTON_SIZE = new Dimension(16, 16);

	/**
	 * Static one-shot flag shared by all popups; showBesideRect consumes and clears it on the next
	 * call.
	 */
	private static boolean positionBelow;

	public static void setPositionBelowNext()
	{
		positionBelow = true;
	}

	/**
	 * Held weakly so an open or cached popup does not keep its owner component reachable.
	 */
	private WeakReference<JComponent> ownerRef;
	private boolean pointerInside;
	private boolean pinned;
	private JButton pinButton;

	/**
	 * The last mouse event received by the popup.
	 */
	private MouseEvent lastMouseEvent;

	/**
	 * Remembered across hides; packPopup uses it as a minimum so a resized popup reopens at least
	 * as large.
	 */
	private Dimension savedSize = new Dimension(200, 200);

	/**
	 * Initialize a new floating popup window anchored to {@code owner}.  If {@code buildPopup} is {@code true}, then
	 * {@link #buildPopup()} will be invoked before returning.
	 *
	 * @param owner      the owner component
	 * @param buildPopup whether to build the UI contents
	 */
	protected PinnablePopup(JComponent owner, boolean buildPopup)
	{
		ownerRef = new WeakReference<>(owner);

		if (buildPopup)
			buildPopup();
	}

	protected JComponent getOwnerComponent()
	{
		return ownerRef.get();
	}

	/**
	 * Calls {@link #createPinButton()} and {@link #configurePopup()}.
	 */
	protected void buildPopup()
	{
		createPinButton();
		configurePopup();
	}

	/**
	 * Creates the pin (lock) button that can be used to pin the menu.
	 */
	protected void createPinButton()
	{
		// Toggles the pin; unpinning also hides the popup through setPinned.
		pinButton = styleButton(new JButton(lockIcon));
		pinButton.addActionListener(e -> setPinned(!isPinned()));
	}

	/**
	 * Styles {@code button} and returns the original object.
	 *
	 * @param button the button component
	 *
	 * @return the original object
	 */
	protected <C extends AbstractButton> C styleButton(C button)
	{
		button.setPreferredSize(BUTTON_SIZE);
		ButtonBars.fixSize(button);
		return button;
	}

	/**
	 * Styles the component, setting the appropriate background and foreground colors.
	 *
	 * @param component the component to style
	 */
	protected void styleComponent(JComponent component)
	{
		component.setForeground(getForegroundColor());
		component.setBackground(getBackgroundColor());
	}

	/**
	 * Configures the popup with default settings.
	 */
	protected void configurePopup()
	{
		setResizable(true);
		setAttachable(false);
		setReturnFocusToOwner(false);

		Container contentPane = getContentPane();
		contentPane.setBackground(getBackgroundColor());
		contentPane.setForeground(getForegroundColor());

		if (usesSavedSize())
			setPreferredSize(savedSize);

		ComponentHelper.registerComponent(this);
	}

	@Override
	protected void installBorder()
	{
		super.installBorder();

		_resizableSupport.setBorder(UIDefaultsLookup.getBorder("Resizable.resizeBorder"));
	}

	/**
	 * Returns the foreground color.
	 *
	 * @return the foreground color
	 */
	protected Color getForegroundColor()
	{
		return new LazyUiManagerColor("ToolTip.foreground", true);
	}

	/**
	 * Returns the background color.
	 *
	 * @return the background color
	 */
	protected Color getBackgroundColor()
	{
		return new LazyUiManagerColor("ToolTip.background", true);
	}

	/**
	 * Returns whether the menu is currently pinned.
	 *
	 * @return whether the menu is pinned
	 */
	public boolean isPinned()
	{
		return pinned;
	}

	/**
	 * Changes the pinned state.  Unpinning hides the popup.
	 *
	 * @param pinned whether the menu is pinned
	 */
	public void setPinned(boolean pinned)
	{
		// Only a pinned popup can be dragged.
		setMovable(pinned);
		updatePinIcon(pinned);

		if (!pinned)
			hidePopup();
	}

	/**
	 * Updates the state of the pin icon.
	 *
	 * @param pinned whether the menu is pinned
	 */
	private void updatePinIcon(boolean pinned)
	{
		// Keeps the pinned flag and the icon in step; pinned shows the remove icon, unpinned the
		// lock icon.
		this.pinned = pinned;
		pinButton.setIcon(pinned ? removeIcon : lockIcon);
	}

	/**
	 * Returns whether the menu is "active", i.e., pinned or hovered over.
	 *
	 * @return whether the menu is pinned or the cursor is over the UI
	 */
	public boolean isActive()
	{
		return isPinned() || pointerInside;
	}

	@Override
	protected void internalShowPopup(int x, int y, Component owner)
	{
		// The owner may be null here if the component has been collected.
		setOwner(ownerRef.get());

		onShown();

		super.internalShowPopup(x, y, owner);
	}

	/**
	 * Returns the pin button.
	 *
	 * @return the pin button
	 */
	protected JButton getPinButton()
	{
		return pinButton;
	}

	@Override
	public void packPopup()
	{
		// Clears the preferred size first so the content's natural size is measured rather than
		// the last forced value.
		setPreferredSize(null);

		if (usesSavedSize())
		{
			Dimension size = getPreferredSize();
			// Each dimension grows independently: content 150x300 with saved 200x200 gives
			// 200x300.
			size.width = Math.max(size.width, savedSize.width);
			size.height = Math.max(size.height, savedSize.height);

			setPreferredSize(size);
		}

		super.packPopup();
	}

	/**
	 * Returns {@code true} if the popup should use the previous size when showing.
	 *
	 * @return {@code true} if previous size is used
	 */
	protected boolean usesSavedSize()
	{
		return true;
	}

	@Override
	public void hidePopupImmediately(boolean commit)
	{
		// Captured before hiding so the next show can restore the user's size; every hide also
		// unpins.
		savedSize = getSize();
		updatePinIcon(false);
		super.hidePopupImmediately(commit);
	}

	@Override
	protected ResizableWindow createHeavyweightPopupContainer(Component owner)
	{
		ResizableWindow window = super.createHeavyweightPopupContainer(owner);
		window.setAlwaysOnTop(true);
		window.setBackground(getBackgroundColor());
		window.getContentPane().setBackground(getBackgroundColor());
		return window;
	}

	public void onShown()
	{}

	@Override
	protected void handleMousePressed(MouseEvent e)
	{
		lastMouseEvent = e;
		super.handleMousePressed(e);
	}

	/**
	 * Returns the last mouse event.
	 *
	 * @return the last mouse event
	 */
	protected MouseEvent getLastMouseEvent()
	{
		return lastMouseEvent;
	}

	/**
	 * Keeps track of whether the pointer is currently over the window.  {@link #onPointerEnter()} is called when the pointer was
	 * over the popup and has now moved to a component outside of it.
	 */
	@Override
	protected void handleMouseEntered(MouseEvent e)
	{
		lastMouseEvent = e;
		super.handleMouseEntered(e);

		boolean overWindow = isOverWindow(e);
		// Despite the name, true when the pointer was inside and this event comes from outside the
		// window, i.e. it has just left.
		boolean justEntered = pointerInside && !overWindow;
		pointerInside = overWindow;

		if (justEntered)
			onPointerEnter();
	}

	protected void onPointerEnter()
	{}

	/**
	 * Returns whether the pointer is over the window.
	 *
	 * @param e the mouse event
	 *
	 * @return whether the pointer is over the window
	 */
	protected boolean isOverWindow(MouseEvent e)
	{
		return _window != null && e.getSource() instanceof Component && (e.getSource() == _window ||
																		 _window.isAncestorOf((Component) e.getSource()));
	}

	@Override
	public boolean isExcludedComponent(Component component)
	{
		// An unpinned popup excludes nothing, so outside clicks can close it as usual.
		if (!isPinned())
			return false;

		if (component == null)
			return isPinned();

		// Allow items in popup menus to be interacted with
		return SwingUtilities.getAncestorOfClass(JPopupMenu.class, component) != null || super.isExcludedComponent(component);
	}

	/**
	 * Shows the popup at the specified point on the screen.  If the popup would extend off the screen, then it is aligned within the
	 * screen bounds by moving it to the left for horizontal overflow, upward for vertical overflow, or both.
	 *
	 * @param x the x coordinate
	 * @param y the y coordinate
	 */
	public void showAtPoint(int x, int y)
	{
		Rectangle screenBounds = getScreenBounds();
		Dimension size = getSize();
		// A popup never shown yet has zero size, so its preferred size is used instead.
		if (size.width == 0)
			size = getPreferredSize();

		// Flips left or up past the point rather than clamping; with a 1920 wide screen, x 1800
		// and width 300, the popup opens at x 1500.
		if (x + size.width > screenBounds.x + screenBounds.width)
			x -= size.width;

		if (y + size.height > screenBounds.y + screenBounds.height)
			y -= size.height;

		showPopup(x, y);
	}

	public void showBesideComponent(JComponent component)
	{
		Point point = component.getLocationOnScreen();
		Dimension size = component.getSize();
		showBesideRect(point, size);
	}

	public void showBesideRect(Point location, Dimension size)
	{
		Rectangle screenBounds = getScreenBounds();
		Dimension popupSize = getSize();
		if (popupSize.width == 0)
			popupSize = getPreferredSize();

		Point popupLocation = location.getLocation();

		if (positionBelow)
			popupLocation.y += size.height;

		// Compares against width only, ignoring the screen origin, so on a screen not at x 0 the
		// test uses local widths.
		if (popupLocation.x + popupSize.width < screenBounds.width && !positionBelow)
			popupLocation.x += size.width;
		else
			popupLocation.x -= popupSize.width;

		// Moves up so the popup's bottom aligns with the rectangle's bottom.
		if (popupLocation.y + popupSize.height >= screenBounds.height)
			popupLocation.y -= popupSize.height - size.height;

		showPopup(popupLocation.x, popupLocation.y);
		positionBelow = false;
	}

	/**
	 * Resets {@code pointerInside} to {@code false}.
	 */
	protected void resetPointerInside()
	{
		pointerInside = false;
	}

	/**
	 * Returns the screen bounds for the screen corresponding to the component.
	 *
	 * @return the screen bounds for the appropriate screen
	 */
	private Rectangle getScreenBounds()
	{
		JComponent owner = ownerRef.get();
		if (owner != null)
			return SwingUtils.getUsableBounds(owner.getGraphicsConfiguration());

		// With no owner the bounds are empty, so every overflow test in the show methods moves the
		// popup.
		return new Rectangle(0, 0, 0, 0);
	}

	/**
	 * Returns the x coordinate of the displayed window.
	 *
	 * @return the x coordinate of the window
	 */
	public int getWindowX()
	{
		return _window.getX();
	}

	/**
	 * Returns the y coordinate of the displayed window.
	 *
	 * @return the y coordinate of the window
	 */
	public int getWindowY()
	{
		return _window.getY();
	}
}
