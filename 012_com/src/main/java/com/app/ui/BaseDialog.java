/*
 * Provides the abstract base for the application's Swing dialogs, which refresh their component
 * tree when the look and feel changes and unregister from UIManager on dispose. Subclasses supply
 * a preferred width and height, which getCenteredBounds scales per platform and centers over the
 * explicit parent or owner window, and which installResizeGuard uses as the default minimums.
 * Modal dialogs are pushed onto and popped from one static stack as they are shown and hidden, and
 * a static listener is told of each such change. Static helpers expose the top modal dialog, a
 * shared owner frame and a debug scan for zero-sized button icons.
 */
package com.app.ui;

import com.app.core.PlatformInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Stack;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Dialog that centers itself on its parent, enforces a minimum size and tracks open modal dialogs.
 */
public abstract class BaseDialog extends JDialog implements PropertyChangeListener {

    /**
     * Called only for modal dialogs; flag is true when the dialog is about to be shown and false
     * when it is about to be hidden.
     */
    public interface VisibilityListener {
        void onVisibilityChanged(boolean flag, BaseDialog dlg);
    }

    /**
     * Shared by all dialogs; while null, no visibility notifications are sent.
     */
    private static VisibilityListener visibilityListener;
    /**
     * Recorded when a dialog owned by a CascadeFrame is hidden, and by MessageDialogs before it
     * shows a message.
     */
    private static CascadeFrame ownerFrame;

    /**
     * Modal dialogs currently shown, the most recently shown on top; changed only through
     * trackVisibility.
     */
    private static Stack<BaseDialog> openDialogs = new Stack<BaseDialog>();
    /**
     * When set, getCenteredBounds centers on this window instead of the owner.
     */
    private Window explicitParent;

    public static VisibilityListener getVisibilityListener() {
        return visibilityListener;
    }

    public static CascadeFrame getOwnerFrame() {
        return ownerFrame;
    }

    /**
     * Returns null when no modal dialog is open.
     */
    public static BaseDialog getTopDialog() {
        if (openDialogs.isEmpty()) {
            return null;
        }
        return openDialogs.peek(); // return top
    }

    public static void setOwnerFrame(CascadeFrame focusedFrame) {
        ownerFrame = focusedFrame;
    }

    public static void setVisibilityListener(VisibilityListener visibilityListener) {
        BaseDialog.visibilityListener = visibilityListener;
    }

    /**
     * A null parent gives an unowned dialog; otherwise the owner is what the frame's
     * getParentFrame returns when passed the frame itself.
     */
    public BaseDialog(CascadeFrame parent) {
        // owned by the frame supplied by the parent
        super(parent == null ? null : parent.getParentFrame(parent));
        initDialog();
    }

    /**
     * The default getOwnerDialog returns the parent, so the dialog is owned directly by it unless
     * a subclass overrides that method.
     */
    public BaseDialog(BaseDialog parent) {
        // owned by the dialog supplied by the parent
        super(parent == null ? null : parent.getOwnerDialog(parent));
        initDialog();
    }

    /**
     * Only real transitions of modal dialogs reach the stack and listener: showing a visible
     * dialog or hiding a hidden one changes nothing, so one showing is never pushed twice.
     */
    public void setVisible(boolean flag) {
        if (isModal()
            && ((flag && !isVisible())
                || (!flag && isVisible()))) {
            // Must run before super.setVisible, because for a modal dialog super.setVisible(true)
            // blocks until the dialog is hidden again.
            trackVisibility(flag);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChanged(flag, this);
            }
        }
        // Checked before super.setVisible(false), while isVisible() still reports true.
        if (!flag && isVisible() && getOwner() instanceof CascadeFrame) {
            setOwnerFrame((CascadeFrame) getOwner());
        }
        super.setVisible(flag);
    }

    public Window getExplicitParent() {
        return explicitParent;
    }

    public void setExplicitParent(Window explicitParent) {
        this.explicitParent = explicitParent;
    }

    /**
     * A dialog's parent is its owner, which is always a Window.
     */
    public Window getParentWindow() {
        return (Window) getParent();
    }

    /**
     * Registered with UIManager in initDialog, so this receives every UIManager property change;
     * only "lookAndFeel" is acted on.
     */
    public void propertyChange(PropertyChangeEvent e) {
        // currently only track L&F changes
        if (e.getPropertyName().equals("lookAndFeel")) {
            // update UI and also do one custom thing
            SwingUtilities.updateComponentTreeUI(this);
            // Runs after the tree update, so subclasses work with the new UI delegates.
            onLookAndFeelChanged();
        }
    }

    public void dispose() {
        // Undoes the registration from initDialog; otherwise UIManager's static listener list
        // keeps a reference to the disposed dialog.
        UIManager.removePropertyChangeListener(this);
        super.dispose();
    }

    /**
     * Example: owner at (100,100) sized 800x600, preferred 400x300 on a platform with factor 1:
     * dx=400 and dy=300, so the result is (300,250) sized 400x300. The returned rectangle is a new
     * object, never the parent's own bounds.
     */
    public Rectangle getCenteredBounds() {
        Window rootWindow = (explicitParent != null ? explicitParent : getParentWindow());

        Rectangle parentBounds;
        // When the owner is hidden, the dialog is centered on the whole screen, starting at 0,0.
        if (rootWindow.isVisible()) {
            parentBounds = rootWindow.getBounds();
        } else {
            parentBounds = new Rectangle(
                new Point(0, 0),
                Toolkit.getDefaultToolkit().getScreenSize());
        }

        // set visible size (taking platform and size specifications into account)
        float widthFactor = 1f;
        float heightFactor = 1f;
        // Example: a preferred width of 400 becomes 460 and a preferred height of 300 becomes 330.
        if (PlatformInfo.isMac() || PlatformInfo.isLinux()) {
            // extra room on mac and linux
            widthFactor = 1.15f;
            heightFactor = 1.10f;
        }
        int dialogWidth = (int) (getPreferredWidth() * widthFactor);
        int dialogHeight = (int) (getPreferredHeight() * heightFactor);

        // negative sizes are minimums: pack and take the larger of packed and requested size
        if (dialogWidth < 0 || dialogHeight < 0) {
            pack();
            if (dialogWidth < 0) {
                dialogWidth = Math.max(-dialogWidth, getWidth());
            }
            if (dialogHeight < 0) {
                dialogHeight = Math.max(-dialogHeight, getHeight());
            }
        }

        // Negative when the dialog is larger than the parent, which makes the dialog start above
        // or left of the parent's corner.
        int dx = parentBounds.width - dialogWidth;
        int dy = parentBounds.height - dialogHeight;

        // Shifting by half the gap and shrinking by the full gap leaves the rectangle at the
        // dialog size, centered in the parent.
        parentBounds.x += dx / 2;
        parentBounds.width -= dx;
        parentBounds.y += dy / 2;
        parentBounds.height -= dy;

        // keep top and left edges on screen
        if (parentBounds.x < 0) {
            parentBounds.translate(-parentBounds.x, 0);
        }
        if (parentBounds.y < 0) {
            parentBounds.translate(0, -parentBounds.y);
        }

        return parentBounds;
    }

    /**
     * A positive value is an exact width in pixels, and a negative value is a minimum resolved by
     * packing in getCenteredBounds.
     */
    protected abstract int getPreferredWidth();

    protected abstract int getPreferredHeight();

    protected Dialog getOwnerDialog(BaseDialog parent) {
        return parent;
    }

    protected void onLookAndFeelChanged() {
        // optional override by subclasses
    }

    /**
     * Each call adds another listener. setSize fires a further resize event, which then finds both
     * sizes at or above the minimums and stops.
     */
    protected void installResizeGuard() {
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                int width = getWidth();
                int height = getHeight();
                boolean dirty = false;
                int minWidth = getMinimumWidth();
                if (width < minWidth) {
                    dirty = true;
                    width = minWidth;
                }
                int minHeight = getMinimumHeight();
                if (height < minHeight) {
                    dirty = true;
                    height = minHeight;
                }
                if (dirty) {
                    setSize(width, height);
                }
            }
        });
    }

    /**
     * Defaults to the preferred width; with a negative preferred size, no resize falls below it,
     * so nothing is enforced.
     */
    protected int getMinimumWidth() {
        return getPreferredWidth();
    }

    protected int getMinimumHeight() {
        return getPreferredHeight();
    }

    /**
     * Each call installs a new BorderLayout; components added earlier are not removed.
     */
    protected void setMainPanel(JPanel mainPanel) {
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(mainPanel, BorderLayout.CENTER);
    }

    /**
     * Called from both constructors after super, so every dialog is registered with UIManager.
     */
    private void initDialog() {
        setBackground(UIManager.getColor("control"));
        UIManager.addPropertyChangeListener(this);

        if (PlatformInfo.isAquaLookAndFeel()) {
            // extra empty space at the bottom under Aqua
            ((JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(0, 0, 9, 0));
        }
    }

    /**
     * When showing, prints a warning to stdout if the owner is neither null nor the current top
     * dialog, then pushes. When hiding, pops only if this dialog is on top, so hiding a dialog
     * lower in the stack leaves the stack unchanged.
     */
    private void trackVisibility(boolean flag) {
        if (flag) {
            if (!openDialogs.empty()) {
                BaseDialog top = openDialogs.peek();
                Window owner = getOwner();
                if (owner != null && top != owner) {
                    System.out.println(
                        "warning: "
                            + getClass()
                            + " should have "
                            + top.getClass()
                            + " as parent but has "
                            + owner.getClass());
                }
            }
            openDialogs.push(this);
        } else {
            if (!openDialogs.empty() && openDialogs.peek() == this) {
                openDialogs.pop();
            }
        }
    }

    /**
     * Debug aid that walks the window's component tree and prints, to stdout, each button whose
     * icon has zero width or height, followed by its chain of parents.
     */
    public static void checkIcons(Window window) {
        Component[] comps = window.getComponents();
        checkIconsRecursive(comps);
    }

    private static void checkIconsRecursive(Component[] comps) {
        if (comps == null) {
            return;
        }
        // Buttons are not searched inside; only containers that are not buttons are recursed into.
        for (Component comp : comps) {
            if (comp instanceof JButton) {
                JButton button = (JButton)comp;
                Icon icon = button.getIcon();
                if (icon != null) {
                    if (icon.getIconHeight() == 0 || icon.getIconWidth() == 0) {
                        System.out.println("icon with zero dimensions " + icon);
                        for (Component c = comp; c != null; c = c.getParent()) {
                            System.out.println(c);
                        }
                    }
                }
            } else if (comp instanceof Container) {
                checkIconsRecursive(((Container) comp).getComponents());
            }
        }
    }
}
