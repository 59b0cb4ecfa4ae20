package com.welneria.framework.gui;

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
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Fundamental frame-level features.
 */
public abstract class PersistentFrame extends JFrame implements Themeable, WindowOwner, PropertyChangeListener {
    /**
     * Position the next cascaded window will use; count records how many times the cascade has
     * wrapped to a new column.
     */
    public static class CascadeState {
        private int x, y;
        private int count;
        
        public CascadeState() {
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
        
        public void reset() {
            x = CASCADE_OFFSET_X;
            y = CASCADE_OFFSET_Y;
            count = 0;
        }
    }
    
    public static class DefaultFrame extends PersistentFrame {
        public DefaultFrame() {
            // Bounds are computed in the constructor, so the subclass's default size methods run
            // before its own fields are initialized.
            setBounds(computeInitialBounds(false));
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
    
    public static class OwnedFrame extends DefaultFrame {
        private Frame owner;
        
        public OwnedFrame(Frame owner) {
            this.owner = owner;
        }
        
        @Override
        public Window getWindow() {
            // Dialogs created with this frame as owner are parented to the given frame instead.
            return owner;
        }
    }
    
    // find an appropriate graphics configuration
    //
    public static GraphicsConfiguration findGraphicsConfiguration() {
        GraphicsConfiguration gcfg;
        PersistentFrame lastFrame;
        
        // use the configuration for the active monitor
        GraphicsDevice device = ScreenUtils.getActiveDevice();
        // Preference order: the active monitor, then the last active frame if still visible, then
        // any active frame; null when none is found.
        if (device != null) {
            gcfg = device.getDefaultConfiguration();
        } else if (lastActiveFrame != null
                && (lastFrame = getLastActiveFrame()) != null && lastFrame.isVisible()) {
            // fall back to last active frame
            gcfg = lastFrame.getGraphicsConfiguration();
        } else {
            // find active frame
            Frame[] frames = Frame.getFrames();
            
            // locate the frame, and use its configuration
            gcfg = null;
            for (Frame df : frames) {
                if (df.isActive()) {
                    gcfg = df.getGraphicsConfiguration();
                    break;
                }
            }
        }
        
        return gcfg;
    }
    
    // "cascade" new windows
    private static final int CASCADE_OFFSET_X = 22;
    private static final int CASCADE_OFFSET_Y = 22;
    
    public static CascadeState getSharedCascade() {
        return cascade;
    }
    
    public static PersistentFrame getLastActiveFrame() {
        // The weak reference lets a disposed frame be collected; the result is null once it has
        // been.
        return lastActiveFrame != null ? lastActiveFrame.get() : null;
    }
    
    /**
     * find the currently active window
     * @return the active window
     */
    public static Window getActiveWindow() {
        // An open modal dialog counts as the active window before any frame does.
        Window dialog = StackedDialog.getTopDialog();
        if (dialog == null) {
            dialog = findActiveFrame();
        }
    
        return dialog;
    }
    
    /**
     * find the currently active frame
     * 
     * @return the active frame
     */
    public static Frame findActiveFrame() {
        Frame[] frames = Frame.getFrames();
        for (Frame f: frames) {
            if (f.isActive() && f.isVisible()) {
                return f;
            }
        }
                
        // fall back to any visible frame
        for (Frame f: frames) {
            if (f.isVisible()) {
                return f;
            }
        }
            
        return null;
    }
    
    /**
     * setting this to true prevents a frame from bringing
     * its associated parent to the front upon activation.
     * it is a transient property that will be auto-reset
     * after the activation event
     */
    private boolean suppressActivation = false;
    
    // keep a "cascade" so that new windows can be offset appropriately
    private static CascadeState cascade = new CascadeState();
    
    private Rectangle normalBounds;
    private Rectangle savedBounds;
    private boolean centerOnShow;
    
    // allow per-instance full screen
    private boolean fullScreenAllowed;
    
    private int windowState;
    
    // weak reference to last active frame
    //
    private static WeakReference<PersistentFrame> lastActiveFrame;
    
    public PersistentFrame() {
        initFrame();
    }
    
    public int getWindowState() {
        return windowState;
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("lookAndFeel")) {
            SwingUtilities.updateComponentTreeUI(this);
            onLookAndFeelChanged();
        }
    }
    
    @Override
    public void setVisible(boolean visible) {
        String key = getPlacementKey();
        WindowPlacement.apply(this, visible, key, getPlacementMode());
        
        super.setVisible(visible);
    }
        
    @Override
    public void setTitle(String title) {
        super.setTitle(title);
    }
        
    /**
     * return the normal (non-maximized) bounds
     * 
     * @return the normal bounds
     * @see #setNormalBounds(Rectangle)
     */
    public Rectangle getNormalBounds() {
        return normalBounds;
    }
    
    public void setNormalBounds(Rectangle normalBounds) {
        // The bounds are also kept as savedBounds so the next return to the normal state restores
        // them once.
        savedBounds = normalBounds;
        this.normalBounds = normalBounds;
    }
        
    public boolean isFullScreenAllowed() {
        return fullScreenAllowed;
    }
    
    public boolean isCenterOnShow() {
        return centerOnShow;
    }
    
    /**
     * enable or disable full screen for this frame
     * 
     * @param fullScreenAllowed true to allow full screen
     */
    public void setFullScreenAllowed(boolean fullScreenAllowed) {
        this.fullScreenAllowed = fullScreenAllowed;
    }
    
    /**
     * overridable placement key used to save/restore the bounds of the frame
     * 
     * @return the placement profile key
     * @see WindowPlacement#save(Window, String, WindowPlacement.PlacementMode, boolean)
     * @see WindowPlacement#apply(Window, boolean, String, WindowPlacement.PlacementMode)
     */
    protected String getPlacementKey() {
        return null;
    }
    
    /**
     * overridable placement mode
     *
     * @return the placement mode
     */
    protected WindowPlacement.PlacementMode getPlacementMode() {
        return WindowPlacement.PlacementMode.ABSOLUTE;
    }
    
    @Override
    public void dispose() {
        UIManager.removePropertyChangeListener(this);
        WindowRegistry.instance.unregister(this);
        super.dispose();
    }
        
    @Override
    protected JRootPane createRootPane() {
        // create an alternative root pane, if any is available
        JRootPane root = StackedDialog.createDarkRootPane();
    
        if (root != null) {
            return StackedDialog.applyDarkAppearance(root);
        } else {
            return StackedDialog.applyDarkAppearance(super.createRootPane());
        }
    }
    
    /**
     * if nothing else has been set, compute an initial set of bounds that specify
     * location and size.
     *
     * @param adjustRestoredBounds true to center in the usable screen area,
     *                             false to cascade the location or defer
     *                             to the saved placement.
     */
    public Rectangle computeInitialBounds(boolean adjustRestoredBounds) {
        Rectangle usable = ScreenUtils.workArea(findGraphicsConfiguration());
        
        // default size
        int defaultWidth = Math.min(usable.width, getDefaultWidth());
        int defaultHeight = Math.min(usable.height, getDefaultHeight());
        
        Dimension prefSize = getPreferredSize();
        
        // a negative value indicates we should defer to the component's preferred size
        if (defaultWidth < 0) {
            defaultWidth = Math.max(-defaultWidth, prefSize.width);
        }
        
        if (defaultHeight < 0) {
            defaultHeight = Math.max(-defaultHeight, prefSize.height);
        }
        
        Rectangle defaultBounds = new Rectangle(usable.x, usable.y, defaultWidth, defaultHeight);
        
        // do we have a saved location we will use?
        if (!adjustRestoredBounds && WindowPlacement.isRememberEnabled() && getPlacementKey() != null) {
            // no, we will do this on show
            centerOnShow = true;
        }
        else {
            if (adjustRestoredBounds) {
                // center in screen
                int x = usable.x + ((usable.width - defaultWidth) / 2);
                int y = usable.y + ((usable.height - defaultHeight) / 2);
                
                defaultBounds.x = x;
                defaultBounds.y = y;
            }
            else {
                // cascade the location
                cascadeLocation(defaultBounds);
            }
        }
        
        // need to clamp the size and locaiton
        ScreenUtils.clampToScreen(defaultBounds);
        
        // safety check
        if (defaultBounds.width < 10) {
            defaultBounds.width = getDefaultWidth();
            
            if (defaultBounds.width < 0) {
                defaultBounds.width = Math.max(-defaultBounds.width, prefSize.width);
            }
        }
        
        if (defaultBounds.height < 10) {
            defaultBounds.height = getDefaultHeight();
            
            // a negative value indicates we should defer to the component's preferred size
            if (defaultBounds.height < 0) {
                defaultBounds.height = Math.max(-defaultBounds.height, prefSize.height);
            }
        }
        
        // System property; when true the window is moved down by 3 pixels.
        if (Boolean.getBoolean("zendeno.screencast")) {
            defaultBounds.y += 3;
        }
        
        return defaultBounds;
    }
    
    /**
     * enable full-screen mode.
     */
    protected final void enableFullScreen() {
        try {
            if (Util.isMacOS()) {
                // Reached only by reflection so the code still loads where the Apple classes are
                // absent; any failure leaves full screen disabled.
                final Class<?> appUtilsClass = Class.forName("com.apple.eawt.FullScreenUtilities");
                appUtilsClass.getMethod("setWindowCanFullScreen", Window.class, boolean.class)
                .invoke(appUtilsClass, this, true);
            }
        } catch (Throwable t) {
            // ignore if not available
        }
    }
    
    /**
     * attept to place the new frame location so at least the left part
     * of the window is visible.
     *
     * @param bounds on input, the desired bounds, on output, the limited bounds
     */
    public void cascadeLocation(Rectangle bounds) {
        // find a good screen location
        CascadeState cascade = getCascade();
        Rectangle usable3 = ScreenUtils.workArea(ScreenUtils.deviceFor(bounds));
        
        // The cascade is first pulled into the work area of the screen holding the requested
        // bounds.
        if (cascade.x < usable3.x) {
            cascade.x = usable3.x;
        }
        
        if (cascade.y < usable3.y) {
            cascade.y = usable3.y;
        }
        
        // if screen location is out of bounds, reset the cascading
        if (!usable3.contains(cascade.x, cascade.y)) {
            cascade.x = usable3.x;
            cascade.y = usable3.y;
        }
        
        // When the window would run past the bottom, the cascade starts a new column at the top;
        // count 1 gives x = 44. This x ignores usable.x.
        if (cascade.y + bounds.height > usable3.y + usable3.height) {
            cascade.count++;
            cascade.y = usable3.y;
            
            cascade.x = (cascade.count + 1) * 22;
            
            // prevent right edge from drifting off-screen
            if (cascade.x + (bounds.width / 2) > (usable3.x + usable3.width)) {
                cascade.x = usable3.x;
                cascade.count = 0;
            }
        }
        
        // update the offset
        bounds.x = cascade.x;
        bounds.y = cascade.y;
        
        // Each placed window moves the shared cascade by 22 pixels in each direction for the next
        // window.
        cascade.x += CASCADE_OFFSET_X;
        cascade.y += CASCADE_OFFSET_Y;
    }
    
    /**
     * fetch the shared cascade.
     * this method is overridable to provide
     * a frame with its own cascade.
     *
     * @return the cascade
     */
    public CascadeState getCascade() {
        return cascade;
    }
    
    
    protected abstract int getDefaultWidth();
    
    protected abstract int getDefaultHeight();
    
    /**
     * true if this frame can be excluded from the modal
     * state of another frame.
     */
    protected boolean isModalExcluded() {
        return false;
    }
    
    @Override
    public Window getWindow() {
        return this;
    }
    
    /**
     * overridable frame class
     */
    public Class<?> getFrameClass() {
        return getClass();
    }
    
    /**
     * overridable target object, this frame by default
     */
    public Object getTarget() {
        return this;
    }
    
    protected void onLookAndFeelChanged() {
        
    }
    
    protected void setContentPanel(JPanel panel) {
        Container container = getContentPane();
        container.setLayout(new BorderLayout());
        container.add(panel, BorderLayout.CENTER);
    }
        
    @Override
    public void mousePressed(MouseEvent event) {
        
    }
        
    @Override
    public void mouseReleased(MouseEvent event) {
        
    }
    
    /**
     * invoked when the graphics context scale transform changes.
     */
    protected void onGraphicsScaleChanged() {
        
    }
    
    private void initFrame() {
        // opaque background
        setBackground(UIManager.getColor("control"));
    
        // monitor property events
        UIManager.addPropertyChangeListener(this);
        addPropertyChangeListener(evt -> {
            if (evt.getPropertyName().equals("graphicsContextScaleTransform")) {
                onGraphicsScaleChanged();
            }
        });
    
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent we) {
                onActivated(we);
            }
        
            @Override
            public void windowDeactivated(WindowEvent we) {
                onDeactivated(we);
            }
        });
    
        addWindowStateListener(evt -> {
            windowState = evt.getNewState();
            
            // restore the saved bounds when returning to the normal state
            if (evt.getNewState() == NORMAL && savedBounds != null) {
                setBounds(savedBounds);
                savedBounds = null;
            }
    
            persistBounds();
        });
    
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Only normal-state bounds are remembered, so maximized geometry never overwrites
                // normalBounds.
                if (getExtendedState() == NORMAL) {
                    normalBounds = getBounds();
                }
                
                persistBounds();
            }
            
            @Override
            public void componentMoved(ComponentEvent e) {
                if (getExtendedState() == NORMAL) {
                    normalBounds = getBounds();
                }
                
                persistBounds();
            }
        });
        
        // check if we need to prevent modality for a particular frame class
        if (isModalExcluded()) {
            setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        }
    }
    
    protected void onActivated(WindowEvent e) {
        activateParent();
    
        persistBounds();
        
        // update last active frame
        lastActiveFrame = new WeakReference<>(PersistentFrame.this);
    }
    
    protected void onDeactivated(WindowEvent e) {
    
    }
    
    private void persistBounds() {
        String key = getPlacementKey();
        // Bounds are saved only while visible and with a key, so layout done before showing is not
        // persisted.
        if (isVisible() && key != null) {
            WindowPlacement.save(this, key, getPlacementMode(), true);
        }
    }
    
    // bring the top dialog and its explicit owner frame to the front
    private synchronized void activateParent() {
        // The flag is consumed by one activation; it stops the owner raised below from raising the
        // dialog again and looping.
        if (suppressActivation) {
            suppressActivation = false;
            return;
        }
        
        StackedDialog dialog = StackedDialog.getTopDialog();
    
        if (dialog != null) {
            // default owner is peak dialogs explicit owner (which is not always
            // the same as its actual AWT owner)
            Window owner = dialog.getExplicitParent();
            if (owner != null) {
                if (owner.isVisible()) {
                    if (owner instanceof PersistentFrame && owner != this) {
                        // keep the owner's own activation from repeating this
                        ((PersistentFrame)owner).suppressNextActivation();
                        
                        owner.toFront();
                    }
                }
            }

            // regardless, update ourselves
            dialog.toFront();
        }
    }
    
    private void suppressNextActivation() {
        suppressActivation = true;
    }
}
