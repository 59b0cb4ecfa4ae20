package com.welneria.framework.gui;

import com.welneria.framework.gui.hover.Popup;
import com.welneria.framework.platform.SystemUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Stack;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * Base dialog, which handles sizing, the modal dialog stack, the Mac platform modification
 * and look and feel switching.
 */
public abstract class AppDialog extends JDialog implements PropertyChangeListener {

  /**
   * Listener notified whenever a modal dialog opens or closes.
   */
  private static DialogVisibilityListener visibilityListener;

  /**
   * The frame owner of the last dialog that was hidden.
   */
  private static AppFrame lastOwner;

  /**
   * See description of this field on getter.
   */
  private Window ownerWindow;

  /**
   * The modal dialog stack. When a modal dialog is shown, it is pushed on the stack;
   * when it is hidden, it is popped off if it is on top.
   */
  private static Stack modalStack = new Stack();

  /**
   * Getter.
   *
   * @return Listener notified whenever a modal dialog opens or closes.
   */
  public static DialogVisibilityListener getVisibilityListener() {
    return visibilityListener;
  }

  /**
   * Getter.
   *
   * @return The frame owner of the last dialog that was hidden.
   */
  public static AppFrame getLastOwner() {
    return lastOwner;
  }

  /**
   * Gets the top modal dialog.
   *
   * @return The top modal dialog, or null if there is none.
   */
  public static AppDialog getTopModal() {
    // Null when no modal dialog is open.
    return modalStack.isEmpty() ? null : (AppDialog) modalStack.peek();
  }

  /**
   * Setter.
   *
   * @param aLastOwner The frame owner of the last dialog that was hidden.
   */
  public static void setLastOwner(AppFrame aLastOwner) {
    lastOwner = aLastOwner;
  }

  /**
   * Setter.
   *
   * @param aVisibilityListener Listener notified whenever a modal dialog opens or closes.
   */
  public static void setVisibilityListener(DialogVisibilityListener aVisibilityListener) {
    visibilityListener = aVisibilityListener;
  }

  /**
   * Constructor.
   *
   * @param owner The owner, which may be null.
   */
  public AppDialog(AppFrame owner) {
    // An owner of null stays null; otherwise the owner's resolveOwner hook picks the real parent.
    super(owner == null ? null : owner.resolveOwner(owner));
    initDialog();
  }

  /**
   * Constructor.
   *
   * @param owner The owner.
   */
  public AppDialog(Frame owner) {
    super(owner);
    initDialog();
  }

  /**
   * Constructor.
   *
   * @param owner The owner, which may be null.
   */
  public AppDialog(AppDialog owner) {
    super(owner == null ? null : owner.resolveOwner(owner));
    initDialog();
  }

  /**
   * Override and return a unique persistence key for your dialog, used to store its bounds.
   *
   * @return A unique persistence key, or null.
   */
  protected String getPersistenceKey() {
    return null;
  }

  /**
   * Override to specify the bounds mode (if you override {@link #getPersistenceKey}).
   *
   * @return The layout mode. The default is to return {@link LayoutMode#SIZE_ONLY}.
   */
  protected LayoutMode getSizeMode() {
    return LayoutMode.SIZE_ONLY;
  }

  /**
   * Overriden.
   *
   * @param visible True if visible.
   */
  @Override
  public void setVisible(boolean visible) {

    // Implement persistence restore and update.
    WindowStateRegistry.updateWindowState(this, visible, getPersistenceKey(), WindowStateRegistry.PositionMode.valueOf(getSizeMode().name()));

    // Make notification of modal visibility change.
    if (isModal() && ((visible && !isVisible()) || (!visible && isVisible()))) {
      updateModalStack(visible);
      if (visibilityListener != null) {
        visibilityListener.onVisibilityChanged(visible, this);
      }
    }

    // Remember last owner when hiding.
    if (!visible && isVisible()) {
      if (getOwner() instanceof AppFrame) {
        lastOwner = (AppFrame) getOwner();
      }
    }

    super.setVisible(visible);
  }

  /**
   * Returns owner window, whether or not the dialog is actually attached to
   * this as its parent component.
   *
   * @return The window which this dialog is centered over.
   */
  public Window getOwnerWindow() {
    return ownerWindow;
  }

  /**
   * Sets the owner window explicitly. This is different than the JDialog concept
   * of the owner.
   *
   * @param ownerWindow The window which this dialog is centered over.
   */
  public void setOwnerWindow(Window ownerWindow) {
    this.ownerWindow = ownerWindow;
  }

  /**
   * Gets the parent window.
   *
   * @return The parent, as a window.
   */
  public Window getParentWindow() {
    // Throws ClassCastException if the parent is not a Window.
    return (Window) getParent();
  }

  /**
   * Updates the component tree upon look and feel change.
   */
  @Override
  public void propertyChange(PropertyChangeEvent pce) {
    if (pce.getPropertyName().equals("lookAndFeel")) {
      SwingUtilities.updateComponentTreeUI(this);
      onLookAndFeelChanged();
    }
  }

  /**
   * Remove listeners and clean up before disposing.
   */
  @Override
  public void dispose() {
    UIManager.removePropertyChangeListener(this);
    Popup.disposeFor(this);
    super.dispose();
  }

  /**
   * Resizes the dialog to its computed size, keeping its current location.
   */
  public void centerOnOwner() {
    Point location = getLocation();
    Rectangle bounds = computeBounds();
    // The computed location is dropped; only the size is applied.
    bounds.setLocation(location);
    setBounds(bounds);
  }

  /**
   * Returns the bounds of the computed size, centered within the owner window or the screen.
   *
   * @return The bounds.
   */
  public Rectangle computeBounds() {
    if (hasFixedMinimumSize()) {
      // Cleared first so the old minimum does not enlarge the newly computed size.
      setMinimumSize(null);
    }
    Rectangle bounds = computeCenteredBounds(computeDimension());
    if (hasFixedMinimumSize()) {
      setMinimumSize(bounds.getSize());
    }
    return bounds;
  }

  /**
   * If true, the computed size is also set as the minimum size.
   *
   * By default, this is false.
   *
   * @return True if the minimum size is fixed.
   */
  protected boolean hasFixedMinimumSize() {
    return false;
  }

  /**
   * Returns the rectangle of the given size centered within the owner window, or the screen
   * if the owner window is not visible.
   *
   * @param size The size of the rect.
   * @return The bounds.
   */
  public Rectangle computeCenteredBounds(Dimension size) {

    // Get default bounds for whole screen
    Rectangle parentBounds;
    Window parent = ownerWindow != null ? ownerWindow : getParentWindow();
    if (parent == null || !parent.isVisible()) {
      parentBounds = new Rectangle(new Point(0, 0), Toolkit.getDefaultToolkit().getScreenSize());
    }

    // Or, the bounds of the owner window.
    else {
      parentBounds = parent.getBounds();
    }

    // Shrink to the given size around the center.
    int widthGap = parentBounds.width - size.width;
    int heightGap = parentBounds.height - size.height;
    parentBounds.x += widthGap / 2;
    parentBounds.width -= widthGap;
    parentBounds.y += heightGap / 2;
    parentBounds.height -= heightGap;

    // Keep the bounds on screen.
    SwingUtils.keepOnScreen(parentBounds);
    return parentBounds;
  }

  /**
   * Computes the dialog size. If the content contains aspect components, the layout
   * is done a second time.
   *
   * @return The dimension.
   */
  public Dimension computeDimension() {
    Dimension newSize = layoutAndSize();
    if (hasAspectComponent(getContentPane())) {
      // Aspect components may change preferred size after the first layout, so a second pass
      // settles them.
      newSize = layoutAndSize();
    }
    return newSize;
  }

  /**
   * Layout and size.
   *
   * @return The dimension.
   */
  private Dimension layoutAndSize() {
    // Invalidate aspect components to get an actual layout done.
    invalidateAspectComponents(getContentPane());
    validate();
    float wMult = 1.0f;
    float hMult = 1.0f;

    if (SystemUtil.isLinux() || SystemUtil.isSolaris() || SystemUtil.isMacOs()) {
      if (usesAspectRatio()) {
        // Content is widened 15 percent on these systems, and also made 10 percent taller when the
        // content height is under 650; for example 500 wide gives 575.
        wMult = 1.15f;
        if (getContentHeight() < 650) {
          hMult = 1.1f;
        }
      }
    }

    int modWidth = (int) (wMult * getContentWidth());
    int modHeight = (int) (hMult * getContentHeight());

    // A negative value is a minimum; the preferred size is used if larger.
    if (modWidth < 0 || modHeight < 0) {
      Dimension size = getPreferredSize();
      if (modWidth < 0) {
        // For example, a content width of -400 with a preferred width of 450 gives 450.
        modWidth = Math.max(-modWidth, size.width);
      }
      if (modHeight < 0) {
        modHeight = Math.max(-modHeight, size.height);
      }
    }
    Dimension newSize = new Dimension(modWidth, modHeight);
    if (usesPreferredSize()) {
      getContentPane().setPreferredSize(newSize);
      // The dialog's preferred size adds its decorations and insets around the content.
      newSize = getPreferredSize();
    }
    else {
      setSize(newSize);
    }
    return newSize;
  }

  /**
   * Indicates if there is any aspect component within the component tree root.
   *
   * @param root The root.
   * @return TRUE if an an aspect component exists in this tree.
   */
  private boolean hasAspectComponent(Container root) {
    int numChildren = root.getComponentCount();
    // Containers with no children are not visited.
    for (int i = 0; i < numChildren; i ++) {
      Component child = root.getComponent(i);
      if (isAspectComponent(child)) {
        return true;
      }
      if (child instanceof Container && ((Container) child).getComponentCount() > 0
        && hasAspectComponent((Container) child)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Invalidates aspect components.
   *
   * @param root The root.
   */
  private void invalidateAspectComponents(Container root) {
    int numChildren = root.getComponentCount();
    for (int i = 0; i < numChildren; i ++) {
      Component child = root.getComponent(i);
      if (isAspectComponent(child)) {
        child.invalidate();
      }
      else if (child instanceof Container && ((Container) child).getComponentCount() > 0) {
        invalidateAspectComponents((Container) child);
      }
    }
  }

  /**
   * True if the specified component is a text component or has a dynamic aspect ratio.
   *
   * @param component The component.
   * @return True if an aspect component.
   */
  private boolean isAspectComponent(Component component) {
    return component instanceof JEditorPane
      || component instanceof JTextComponent
      || (component instanceof JComponent
        && Boolean.TRUE.equals(((JComponent) component).getClientProperty("migLayout.dynamicAspectRatio")));
  }

  //////////////////////
  // Hooks for subclasses
  //////////////////////

  /**
   * Hook for whether the content size is enlarged on Linux, Solaris and Mac OS.
   *
   * @return True by default.
   */
  protected boolean usesAspectRatio() {
    return true;
  }

  /**
   * If true, the computed size is set as preferred size of the content pane and the dialog's
   * preferred size is used; otherwise the computed size is set directly. The default is false.
   *
   * @return The hook for preferred vs set size.
   */
  protected boolean usesPreferredSize() {
    return false;
  }

  /**
   * Hook for getting the width of the window content. A negative value is a minimum that
   * gives way to a larger preferred width.
   *
   * @return The width.
   */
  protected abstract int getContentWidth();

  /**
   * Hook for getting the height of the window content. A negative value is a minimum that
   * gives way to a larger preferred height.
   *
   * @return The height.
   */
  protected abstract int getContentHeight();

  /**
   * Hook for determining the dialog's owner. By default, it simply
   * returns the value passed in.
   *
   * @param owner The owner that was passed in.
   * @return The owner to actually use.
   */
  protected Dialog resolveOwner(AppDialog owner) {
    return owner;
  }

  /**
   * Hook for responding to look and feel changes. The component tree UI is updated automatically.
   */
  protected void onLookAndFeelChanged() {
    // Empty
  }

  /**
   * Keeps the dialog from being resized below the minimum size.
   */
  protected void addResizeGuard() {
    addComponentListener(new MinSizeListener(this));
  }

  /**
   * Getter. This may be overridden to temper behavior.
   *
   * @return Minimum resize size.
   */
  protected int getMinWidth() {
    // A negative content width acts as no minimum here, since a window width is never below it.
    return getContentWidth();
  }

  /**
   * Getter. This may be overriden to temper behavior.
   *
   * @return Minimum resize size.
   */
  protected int getMinHeight() {
    return getContentHeight();
  }

  /**
   * Helper for setting content panel.
   *
   * @param panel The content panel.
   */
  protected void setContentPanel(JPanel panel) {
    Container contents = getContentPane();
    contents.setLayout(new BorderLayout());
    contents.add(panel, BorderLayout.CENTER);
  }

  /**
   * Constructor helper.
   */
  private void initDialog() {
    setBackground(UIManager.getColor("control"));
    UIManager.addPropertyChangeListener(this);
    if (SystemUtil.isMacOs()) {
      ((JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(0, 0, 9, 0));
      addWindowListener(new RepaintOnActivateListener(this));
    }
    // Packs once with the current content so the dialog has a valid size before any layout pass.
    pack();
  }

  /**
   * Pushes or pops this dialog on the modal stack.
   */
  private void updateModalStack(boolean visible) {
    if (visible) {

      // Warn if the owner is not the current top modal dialog.
      if (!modalStack.empty()) {
        AppDialog topModal = (AppDialog) modalStack.peek();
        Window parent = getOwner();
        // Only a message is printed; the dialog is still pushed.
        if (parent != null && topModal != parent) {
          System.out.println("warning: " + this.getClass() + " should have " + topModal.getClass() + " as parent but has " + parent.getClass());
        }
      }
      modalStack.push(this);
    }
    else {
      // Popped only when on top; a dialog hidden out of order stays on the stack.
      if (!modalStack.empty() && ((AppDialog) modalStack.peek()) == this) {
        modalStack.pop();
      }
    }
  }

  /**
   * Prints buttons in the window whose icons have zero width or height, with their parents.
   *
   * @param window The window to check fully.
   */
  public static void checkButtonIcons(Window window) {
    checkButtonIconsIn(window.getComponents());
  }

  /**
   * Recursively check.
   *
   * @param components Children to check.
   */
  private static void checkButtonIconsIn(Component[] components) {
    if (components == null) {
      return;
    }
    for (Component component : components) {
      if (component instanceof JButton) {
        Icon icon = ((JButton) component).getIcon();
        // Only zero size icons are reported, each followed by its parent chain up to the root.
        if (icon != null && (icon.getIconHeight() == 0 || icon.getIconWidth() == 0)) {
          System.out.println("icon with zero dimensions " + icon);
          Component parent = component;
          while (parent != null) {
            System.out.println(parent);
            parent = parent.getParent();
          }
        }
      }
      else if (component instanceof Container) {
        checkButtonIconsIn(((Container) component).getComponents());
      }
    }
  }
}
