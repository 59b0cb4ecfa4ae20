package com.welneria.framework.gui;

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
import java.util.List;
import java.util.Stack;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * Implements fundamental dialog behaviors:
 * resource cleanup, look and feel updates,
 * placement and tracking of open modal dialogs.
 */
public abstract class StackedDialog extends JDialog implements Themeable, WindowOwner, PropertyChangeListener {
    public interface ModalListener {
        public void onModalChanged(boolean visible, StackedDialog dialog);
    }
    
    // notified when any modal dialog is shown or hidden
    //
    private static ModalListener modalListener;
    
    // the owner frame of the last dialog that was hidden
    //
    private static PersistentFrame lastOwnerFrame;
    
    // the "stack" of dialogs that are open
    private static Stack<StackedDialog> openDialogs = new Stack<StackedDialog>();
    
    /**
     * close and dispose of all open dialogs
     */
    public static void disposeAll() {
        // Iterates over a copy because hiding a modal dialog pops it from openDialogs, which would
        // disturb iteration over the live stack.
        List<StackedDialog> list = new ArrayList<StackedDialog>(openDialogs);
        for (StackedDialog dialog : list) {
            // A failure closing one dialog is printed and skipped so the remaining dialogs are
            // still hidden and disposed.
            try {
                dialog.setVisible(false);
                dialog.dispose();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // Clears the stack afterwards in case a dialog was not on top when hidden, since
        // registerDialog only pops the top entry.
        openDialogs.clear();
    }
    
    // explicitly set parent window
    private Window parentWindow;
    
    /**
     * get the registered modal listener
     * 
     * @return the modal listener, or null if one has not been set
     */
    public static ModalListener getModalListener() {
        return modalListener;
    }
    
    public static PersistentFrame getLastOwnerFrame() {
        return lastOwnerFrame;
    }
    
    /**
     * return the top dialog currently open, or null
     */
    public static StackedDialog getTopDialog() {
        if (openDialogs.isEmpty()) {
            return null;
        } else {
            return openDialogs.peek();
        }
    }
    
    /**
     * return true if a dialog of this type is open
     */
    public static boolean isOpenOfType(Class<? extends StackedDialog> type) {
        // Matches subclasses as well as the exact type, so asking for a base dialog class finds
        // any open dialog derived from it.
        return openDialogs.stream().anyMatch(d -> type.isAssignableFrom(d.getClass()));
    }
    
    /**
     * set a frame as the last owner
     * 
     * @param frame the frame
     */
    public static void setLastOwnerFrame(PersistentFrame frame) {
        lastOwnerFrame = frame;
    }
    
    /**
     * set the global modal listener
     * 
     * @param ml the modal listener
     */
    public static void setModalListener(ModalListener ml) {
        StackedDialog.modalListener = ml;
    }
    
    /**
     * construct with the given parent frame or an owned dialog
     *
     * @param owner the parent window or another {@link WindowOwner}
     */
    public StackedDialog(Window owner) {
        // A WindowOwner passed as owner is replaced by the window it reports, so an OwnedFrame
        // parents the dialog to its owner frame, not itself.
        super(owner instanceof WindowOwner ? ((WindowOwner) owner).getWindow() : owner);
        initDialog();
    }
    
    /**
     * overridable placement key used to save/restore the bounds of the dialog
     * 
     * @return the placement profile key
     */
    protected String getPlacementKey() {
        return null;
    }
    
    /**
     * overridable placement mode
     * @return the placement mode
     */
    protected WindowPlacement.PlacementMode getPlacementMode() {
        return WindowPlacement.PlacementMode.SIZE_ONLY;
    }
    
    @Override
    public void mousePressed(MouseEvent event) {
        
    }
    
    @Override
    public void mouseReleased(MouseEvent event) {
        
    }
    
    /**
     * override to use saved dialog placement if available.
     */
    @Override
    public void setVisible(boolean visible) {
        String key = getPlacementKey();
        // Placement runs before the visibility change, while isVisible() still reports the old
        // state.
        WindowPlacement.apply(this, visible, key, getPlacementMode());

        // Only real modal transitions are tracked; showing an already shown dialog, or hiding a
        // hidden one, would otherwise push or pop the stack twice.
        if (isModal() && ((visible && !isVisible()) || (!visible && isVisible()))) {
            registerDialog(visible);
        
            // fire any modal listener
            if (modalListener != null) {
                modalListener.onModalChanged(visible, this);
            }
        }
        
        // update last owner
        if (!visible && isVisible() && getOwner() instanceof PersistentFrame) {
            lastOwnerFrame = (PersistentFrame) getOwner();
        }

        super.setVisible(visible);        
    }
    
    /**
     * return the explicitly set parent or null
     * 
     * @return the parent frame
     */
    public Window getExplicitParent() {
        return parentWindow;
    }
    
    /**
     * set a custom parent, which might not be the same
     * as the actual parent
     * 
     * @param parent the parent
     */
    public void setParentWindow(Window parent) {
        this.parentWindow = parent;
    }
    
    /**
     * get the actual set parent
     */
    public Window getParentWindow() {
        return (Window) getParent();
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("lookAndFeel")) {
            SwingUtilities.updateComponentTreeUI(this);
            onLookAndFeelChanged();
        }
    }
    
    @Override
    public void dispose() {
        UIManager.removePropertyChangeListener(this);
        WindowRegistry.instance.unregister(this);
        super.dispose();
    }
    
    /**
     * recalculate size based on the content.
     * 
     * @see #computeBounds
     */
    public void recenter() {
        Point location = getLocation();
        
        // recompute the size based on content
        Rectangle bounds = computeBounds();
        
        // use our current location
        bounds.setLocation(location);
        setBounds(bounds);
    }
    
    /**
     * compute the bounds based on content size.
     * 
     * @return the bounds, centered on the parent window
     */
    public Rectangle computeBounds() {
        // we need to un-set the minimum size so
        // we can set the width appropriately
        //
        boolean updateMin = needsMinimumSize() && !GuiUtils.isHiDpi((Graphics2D) getContentPane().getGraphics());
        
        if (updateMin) {
            setMinimumSize(null);
        }
        
        Rectangle b = boundsFor(getPreferredContentSize());
        
        if (updateMin) {
            setMinimumSize(b.getSize());
        }
        
        return b;
    }
    
    /**
     * override to set the minimum size of the dialog to the computed bounds
     */
    protected boolean needsMinimumSize() {
        return false;
    }
    
    /**
     * return the bounds for the given content size, centered on
     * the explicit parent or the actual parent
     */
    public Rectangle boundsFor(Dimension contentSize) {
        return ScreenUtils.centerBounds(contentSize, parentWindow != null ? parentWindow : getParentWindow());
    }
    
    /**
     * measure the content, with a second pass if dynamic components are present.
     * 
     * @return the preferred dialog size
     */
    public Dimension getPreferredContentSize() {
        Dimension content = measureContent();
        
        // if dynamic content is present, do a second measurement pass
        if (containsDynamicComponent(getContentPane())) {
            content = measureContent();
        }
        
        return content;
    }
    
    private Dimension measureContent() {
        invalidateDynamic(getContentPane());
        
        validate();
        
        // resize the dialog manually
        float wscale = 1;
        float hscale = 1;
        // Scales the fixed content size by the character width relative to 6; for example
        // charWidth 9 gives scale 1.5, turning 400 by 300 into 600 by 450. Widths of 6 or less are
        // never scaled down.
        if (UiConstants.charWidth > 6) {
            wscale = hscale = 1f * UiConstants.charWidth / 6f;
        }
        
        int w = (int) (wscale * getContentWidth());
        int h = (int) (hscale * getContentHeight());
        
        // a negative value indicates we should defer to the component's preferred size
        if (w < 0 || h < 0) {
            Dimension pref = getPreferredSize();
            if (w < 0) {
                w = Math.max(-w, pref.width);
            }
            
            if (h < 0) {
                h = Math.max(-h, pref.height);
            }
        }
        
        Dimension content = new Dimension(w, h);
        
        // content-sized dialogs set the content pane's preferred size
        // and take the window size from the dialog's preferred size
        if (isContentSized()) {
            getContentPane().setPreferredSize(content);
            content = getPreferredSize();
        } else {
            setSize(content);
        }
        
        return content;
    }
    
    /**
     * true if any components require second-pass layout. these
     * can be figured as instanceof JComponent and dynamic aspect ratio client property
     * true, or any TextField-type of components.
     */
    private boolean containsDynamicComponent(Container container) {
        for (int c = 0, count = container.getComponentCount(); c < count; c++) {
            Component component = container.getComponent(c);
            
            if (isDynamicComponent(component)) {
                return true;
            }
            else if (component instanceof Container && ((Container)component).getComponentCount() > 0) {
                if (containsDynamicComponent((Container)component)) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * invalidate the dynamic components
     */
    private void invalidateDynamic(Container container) {
        for (int c = 0, count = container.getComponentCount(); c < count; c++) {
            Component component = container.getComponent(c);
            
            if (isDynamicComponent(component)) {
                component.invalidate();
            }
            else if (component instanceof Container && ((Container)component).getComponentCount() > 0) {
                invalidateDynamic((Container)component);
            }
        }
    }
    
    /**
     * The client property must be Boolean.TRUE; any other value, including a string "true", is not
     * dynamic.
     */
    private boolean isDynamicComponent(Component c) {
        return c instanceof JTextComponent ||
                (c instanceof JComponent
        && Boolean.TRUE.equals(((JComponent)c).getClientProperty("migLayout.dynamicAspectRatio")));
    }
    
    /**
     * whether the dialog may be resized
     */
    protected boolean isUserResizable() {
        return true;
    }
    
    /**
     * dialog size is set such that the preferred size of the content pane
     * is used to determine the size.
     */
    protected boolean isContentSized() {
        return false;
    }
    
    /**
     * subclasses should implement a set size for the dialog
     */
    protected abstract int getContentWidth();
    
    /**
     * subclasses should implement a set size for the dialog
     */
    protected abstract int getContentHeight();
    
    @Override
    public Window getWindow() {
        return this;
    }
    
    protected void onLookAndFeelChanged() {
        
    }
    
    /**
     * installs a component listener that does not allow the
     * window to be resized smaller than the minimum width and height
     */
    protected void installResizeGuard() {
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent ke) {
                int newX = getWidth();
                int newY = getHeight();
                boolean sizeChanged = false;
                
                int minX = getMinWidth();
                if (newX < minX) {
                    sizeChanged = true;
                    newX = minX;
                }
                
                int minY = getMinHeight();
                if (newY < minY) {
                    sizeChanged = true;
                    newY = minY;
                }
                
                if (sizeChanged) {
                    setSize(newX, newY);
                }
            }
        });
    }
    
    /**
     * By default the minimum equals the content size, which may be negative and then never limits
     * the resize.
     */
    protected int getMinWidth() { return getContentWidth(); }
    protected int getMinHeight() { return getContentHeight(); }
    
    @Override
    public void setTitle(String title) {
        super.setTitle(title);
    }
    
    /**
     * set the content panel and install a border layout
     */
    protected void setContentPanel(JPanel panel) {
        Container container = getContentPane();
        container.setLayout(new BorderLayout());
        container.add(panel, BorderLayout.CENTER);
    }
    
    private void initDialog() {
        setBackground(UIManager.getColor("Panel.background"));
        UIManager.addPropertyChangeListener(this);
        
        if (Util.isMacOS()) {
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowActivated(WindowEvent ke) {
                    repaint();
                }
                @Override
                public void windowOpened(WindowEvent ke) {
                    repaint();
                }
            });
        }
        else if (Util.isLinux()) {
            addWindowListener(new WindowAdapter() {
                boolean adjusted = false;
                @Override
                public void windowActivated(WindowEvent ke) {
                    if (!adjusted) {
                        adjusted = true;
                        // Bounds are recomputed once, on the first activation, because on Linux
                        // the layout is only reliable once the window is shown; the flag keeps
                        // later activations from resetting user resizing.
                        setBounds(computeBounds());
                    }
                }
            });
        }
        
        // Pack last, after listeners are attached, so the dialog has peers and a preferred size
        // before any subclass measures it.
        pack();
    }
    
    private void registerDialog(boolean visible) {
        if (visible) {
            if (!openDialogs.empty()) {
                StackedDialog parent = openDialogs.peek();
                Window explicitParent = getOwner();
                
                // Only a warning is printed; the dialog is still pushed even when its owner
                // differs from the current top dialog.
                if (explicitParent != null && parent != explicitParent) {
                    System.out.println("warning: " + getClass() + " should have " + parent.getClass() +
                            " as parent but has " + explicitParent.getClass());
                }
            }
            
            openDialogs.push(this);
        } else if (!openDialogs.empty() && openDialogs.peek() == this) {
            openDialogs.pop();
        }
    }
    
    /**
     * detect any zero-dimensional icons in the given frame.
     * <p>
     * these are icons which have a as-loaded image width or height
     * of 0.
     */
    public static void checkWindowIcons(final Window frame) {
        checkComponentIcons(frame.getComponents());
    }
    
    private static void checkComponentIcons(final Component[] c) {
        if (c == null) return;
        
        for (Component ce : c) {
            if (ce instanceof JButton) {
                Icon icon = ((JButton) ce).getIcon();
                if (icon != null && (icon.getIconHeight() == 0 || icon.getIconWidth() == 0)) {
                    System.out.println("icon with zero dimensions " + icon);
                    
                    Component localComponent = ce;
                    while (localComponent != null) {
                        System.out.println(localComponent);
                        localComponent = localComponent.getParent();
                    }
                }
            } else if (ce instanceof Container) {
                checkComponentIcons(((Container) ce).getComponents());
            }
        }
    }
    
    @Override
    protected JRootPane createRootPane() {
        // create an alternative root pane, if any is available
        JRootPane root = createDarkRootPane();
        
        if (root != null) {
            return applyDarkAppearance(root);
        } else {
            return applyDarkAppearance(super.createRootPane());
        }
    }
    
    /**
     * in OS X Dark theme, set the "darkappearance" proeprty on the root pane.
     * 
     * @param rp the root pane
     * @return the root pane, for chaining
     */
    public static JRootPane applyDarkAppearance(JRootPane rp) {
        if (Util.isMacOS() && GuiUtils.isDarculaLaf()) {
            rp.putClientProperty("jetbrains.awt.windowDarkAppearance", true);
        }
        
        return rp;
    }
    
    public static JRootPane createDarkRootPane() {
        if (GuiUtils.isLegacyMacOs()) {
            JRootPane root = new JRootPane() {
                private JButton defaultButton;
                
                @Override
                public void setDefaultButton(JButton button) {
                    // the old default is not active
                    if (defaultButton != null && defaultButton != button) {
                        defaultButton.setForeground(UIManager.getColor("Button.foreground"));
                    }
                    
                    if (button != null) {
                        final Color baseForegrond = button.getForeground();
                        final Color activeForeground = Color.WHITE;
                        
                        button.setForeground(activeForeground);
                        // The listener keeps toggling this button's color even after it stops
                        // being the default, because it is never removed.
                        button.addPropertyChangeListener("Frame.active", pce -> {
                            button.setForeground(((Boolean)pce.getNewValue()) ? activeForeground : baseForegrond);
                        });
                        defaultButton = button;
                    }
                    
                    super.setDefaultButton(button);
                }
            };
            root.setOpaque(true);
            return root;
        } else {
            return null;
        }
    }
}
