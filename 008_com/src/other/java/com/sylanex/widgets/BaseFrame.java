package com.sylanex.widgets;

import com.welneria.framework.gui.SwingLafUtils;

import com.welneria.framework.gui.SwingUtils;

import com.sylanex.app.widgets.frames.FrameRegistry;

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
import java.awt.event.WindowStateListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** Abstract JFrame base class which:
 *
 * <ul>
 *     <li>Integrates the application with the L&F when changed.</li>
 *     <li>Brings the current owned dialog to the front when a frame is activated.</li>
 *     <li>Keeps track of the active frame which can be used while creating new frames.</li>
 *     <li>Provides behavior for saving and cascading frame location.</li>
 * </ul>
 */
public abstract class BaseFrame extends JFrame implements PropertyChangeListener {
    /**
     * Each cascaded window is offset this many pixels right and down from the previous one, so
     * titles stay visible.
     */
    private static final int CASCADE_STEP = 22;
    /**
     * Horizontal spacing between cascade columns; also the starting cursor position after a reset.
     */
    private static final int CASCADE_OFFSET = 22;

    private boolean ignoreActivation = false;
    /**
     * Shared by all frames so successive frames cascade from one another whatever their class.
     */
    private static CascadeState cascadeState = new CascadeState();
    private Rectangle normalBounds;                // Current usual non-maximized jframe bounds.
    /**
     * Consumed once by the window state listener when the frame returns to NORMAL, then cleared to
     * null.
     */
    private Rectangle restoreBounds;               // Bounds restored when returning to the normal state.
    /**
     * Set only by computeBounds when a stored placement key will position the frame instead of
     * cascading or centering.
     */
    private boolean pendingPlacement;
    private boolean persistent;

    // Keep a weak reference to most recently activated frame instance.
    private static WeakReference<BaseFrame> activeFrame;

    public BaseFrame() {
        initFrame();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only the look-and-feel property is handled; other UIManager property changes are
        // ignored.
        if ( evt.getPropertyName().equals("lookAndFeel") ) {
            SwingUtilities.updateComponentTreeUI(this);
            onLookAndFeelChange();
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // Placement must be applied before the frame becomes visible so it appears at its restored
        // position rather than jumping there.
        WindowPlacer.applyPlacement(this, visible, getPlacementKey(), getPlacementMode());
        super.setVisible(visible);
    }

    /**
     * Gets the user-selected bounds of the frame while it is in the normal (non-maximized) state.
     *
     * @return The last known normal bounds, or <code>null</code> if the bounds are unknown.
     */
    public Rectangle getNormalBounds() {
        return normalBounds;
    }

    public void setNormalBounds(Rectangle normalBounds) {
        // Both fields take the same value, so the next restore from maximized returns to these
        // bounds.
        this.restoreBounds = normalBounds; // Synonyms for now (maximized or normal).
        this.normalBounds = normalBounds;
    }

    /**
     * @return <code>true</code> if the frame should be persisted between application launches.
     */
    public boolean isPersistent() {
        return persistent;
    }

    /**
     * @return <code>true</code> if placing the frame was left to the window placer
     *         while computing its bounds.
     */
    public boolean isPendingPlacement() {
        return pendingPlacement;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    /**
     * Gets the key used for saving this frame's placement.
     *
     * @return Obtains the key to use for saving this frame. By default, <code>null</code>
     * is returned.
     */
    protected String getPlacementKey() {
        return null;
    }

    /**
     * Gets the mode used when saving positional information.
     *
     * @return ABSOLUTE by default, override to change.
     */
    protected WindowPlacer.PlacementMode getPlacementMode() {
        return WindowPlacer.PlacementMode.ABSOLUTE;
    }

    @Override
    public void dispose() {
        // Remove ourselves from lookandfeel change notifiers.
        UIManager.removePropertyChangeListener(this);

        // Unregister before super.dispose(), so the registry drops this frame before its native
        // resources are released.
        FrameRegistry.unregister(this);
        super.dispose();
    }

    public Rectangle computeBounds(boolean center) {
        // A null graphics configuration is passed when no frame is active; the usable bounds
        // exclude menu bars and taskbars.
        Rectangle screenBounds = SwingUtils.getUsableBounds(findActiveGraphicsConfig()),
                idealBounds = new Rectangle(
                        screenBounds.x, screenBounds.y,
                        Math.min(screenBounds.width, getDefaultWidth()),
                        Math.min(screenBounds.height, getDefaultHeight()));

        // A negative default size means "at least this much": e.g. a default height of -1 becomes
        // max(1, preferred height).
        Dimension pref = getPreferredSize();
        if (idealBounds.width < 0) idealBounds.width = Math.max(-idealBounds.width, pref.width);
        if (idealBounds.height < 0) idealBounds.height = Math.max(-idealBounds.height, pref.height);

        // Chose where to place dialog.
        if ( ! center && WindowPlacer.isPlacementRestoreEnabled() && getPlacementKey() != null ) {
            // Position is left at the screen origin here; WindowPlacer applies the saved location
            // later in setVisible.
            pendingPlacement = true;
        } else if ( center ) {
            // Centers within the usable area: a 600-wide frame on a 1920-wide screen starting at x
            // 0 gets x = 660.
            idealBounds.x = screenBounds.x + (screenBounds.width - idealBounds.width) / 2;
            idealBounds.y = screenBounds.y + (screenBounds.height - idealBounds.height) / 2;
        } else {
            placeCascaded(idealBounds);
        }

        // Runs after every branch so cascaded or centered bounds never extend off screen.
        SwingLafUtils.keepOnScreen(idealBounds);
        return idealBounds;
    }

    /**
     * Moves idealBounds to the shared cascade cursor and advances the cursor for the next window.
     */
    public void placeCascaded(Rectangle idealBounds) {
        CascadeState state = getCascadeState();
        Rectangle boundsWithoutMenu = SwingUtils.getUsableBounds(SwingLafUtils.findScreenConfiguration(idealBounds));

        // When the cursor lies on another screen, or one that has since changed, cascading
        // restarts at this screen's top-left corner.
        if (!boundsWithoutMenu.contains(state.cursorX, state.cursorY)) {
            // Reset scrolling point (cursor) to upper-left point of current screen.
            state.cursorX = boundsWithoutMenu.x;
            state.cursorY = boundsWithoutMenu.y;
        }

        // When the window would overflow the bottom, a new column starts at the top, shifted right
        // by one CASCADE_OFFSET per column.
        if (state.cursorY + idealBounds.height > boundsWithoutMenu.y + boundsWithoutMenu.height) {
            // Reset to top of screen.
            state.column++;
            state.cursorY = boundsWithoutMenu.y;
            // Computed from 0, not from the screen's x, so on screens whose origin is not 0 the
            // column may start left of the usable area.
            state.cursorX = (state.column + 1) * CASCADE_OFFSET;

            // Only half the width has to fit before wrapping back to the first column; fitOnScreen
            // clips the rest.
            if (state.cursorX + (idealBounds.width / 2) >
                    boundsWithoutMenu.x + boundsWithoutMenu.width) {
                // Reset to left of screen.
                state.cursorX = boundsWithoutMenu.x;
                state.column = 0;
            }
        }

        // Place window according to cursor, and advance cursor.
        idealBounds.x = state.cursorX;
        idealBounds.y = state.cursorY;
        // With step 22, windows land at (22,22), (44,44), (66,66) and so on until a wrap.
        state.cursorX += CASCADE_STEP;
        state.cursorY += CASCADE_STEP;
    }

    public CascadeState getCascadeState() {
        return cascadeState;
    }

    public static CascadeState getSharedCascadeState() {
        return cascadeState;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Accessors
    ////////////////////////////////////////////////////////////////////////////////
    protected abstract int getDefaultWidth();
    protected abstract int getDefaultHeight();
    /**
     * Checked during construction, before subclass fields are set, so overrides must not depend on
     * instance state.
     */
    protected boolean shouldExcludeFromModality() { return false; }
    protected Frame resolveOwner(BaseFrame frame) { return frame; }

    public Class<?> getFrameClass() { return getClass(); }

    public Object getSelf() { return this; }

    protected void onLookAndFeelChange() {}
    
    ////////////////////////////////////////////////////////////////////////////////
    // Static Accessors
    ////////////////////////////////////////////////////////////////////////////////
    /**
     * @return Gets last BaseFrame instance activated by application, or <code>null</code>.
     */
    public static BaseFrame getActiveFrame() { return activeFrame != null ? activeFrame.get() : null; }

    /**
     * Gets the graphics configuration of the currently active frame.
     *
     * @return If no frames are currently active then a <code>null</code> is returned.
     */
    public static GraphicsConfiguration findActiveGraphicsConfig() {
        // The weakly held frame is preferred while it is visible; otherwise fall back to whichever
        // AWT frame is active.
        if ( activeFrame != null ) {
            BaseFrame frame = getActiveFrame();
            if ( frame != null && frame.isVisible() ) {
                return frame.getGraphicsConfiguration();
            }
        }

        // Locate active frame.
        Frame[] frames = Frame.getFrames();
        if ( frames != null ) {
            for ( Frame frame : frames ) {
                if ( frame.isActive() ) {
                    return frame.getGraphicsConfiguration();
                }
            }
        }

        return null;
    }

    /**
     * Sets the contents pane layout and adds the given panel to the layout's
     * center region.
     *
     * @param panel Panel to layout in super
     */
    protected void setContentPanel(JPanel panel) {
        // Set frame layout and add content panel in center region.
        Container frame = getContentPane();
        // Replaces any existing layout; calling this twice adds a second panel, which takes over
        // the center region.
        frame.setLayout(new BorderLayout());
        frame.add(panel, BorderLayout.CENTER);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Private methods
    ////////////////////////////////////////////////////////////////////////////////
    private void initFrame() {
        // Registered in the constructor, so every frame keeps receiving look-and-feel changes
        // until dispose removes it.
        setBackground(UIManager.getColor("control"));

        // Integrate with LnF when changed.
        UIManager.addPropertyChangeListener(this);

        // Register listeners needed to keep track of the frame currently active.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                onWindowActivated();
                savePlacement();

                // Record just activated frame instance
                BaseFrame.activeFrame = new WeakReference<BaseFrame>( BaseFrame.this );
            }
        });

        // Respect the previously set normal bounds after restoring from maximized mode.
        addWindowStateListener(new WindowStateListener() {
            @Override
            public void windowStateChanged(WindowEvent e) {
                // If restoring window state to normal mode...
                if ( e.getNewState() ==  Frame.NORMAL &&
                        BaseFrame.this.restoreBounds != null ) {
                    // Restore original bounds.
                    BaseFrame.this.setBounds(BaseFrame.this.restoreBounds);
                    BaseFrame.this.restoreBounds = null;
                }
                savePlacement();
            }
        });

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                if ( BaseFrame.this.getExtendedState() == Frame.NORMAL ) {
                    // Bounds are recorded only in the NORMAL state, so maximized sizes never
                    // overwrite the remembered size.
                    BaseFrame.this.normalBounds = BaseFrame.this.getBounds();
                }
                savePlacement();
            }
            @Override
            public void componentMoved(ComponentEvent e) {
                if ( BaseFrame.this.getExtendedState() == Frame.NORMAL ) {
                    BaseFrame.this.normalBounds = BaseFrame.this.getBounds();
                }
                savePlacement();
            }
        });
        
        if ( shouldExcludeFromModality() ) {
            // Lets this frame stay usable while application-modal dialogs are open.
            setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        }
    }

    private void savePlacement() {
        String key = getPlacementKey();
        // No saving before the frame is shown or without a key, so bounds set during construction
        // are not persisted.
        if ( isVisible() && key != null ) {
            WindowPlacer.storePlacement(this, key, getPlacementMode(), true);
        }
    }

    /**
     * Synchronized because ignoreActivation is also set from another frame's handler.
     */
    private synchronized void onWindowActivated() {
        // If this activation was requested by another frame, skip it once.
        if ( ignoreActivation ) {
            ignoreActivation = false;
            return;
        }

        // Bring the current dialog to the front.
        OwnedDialog dlg = OwnedDialog.getCurrentDialog();
        if ( dlg != null ) {
            Window parent = dlg.getParentWindow();
            if ( parent != null &&
                    parent.isVisible() &&
                    parent instanceof BaseFrame &&
                    parent != BaseFrame.this ) {

                // Prevent dialog's parent frame from repeating this handling
                // when it is brought to the front.
                ((BaseFrame)parent).suppressActivation();
                parent.toFront();
            }

            // The dialog is raised even when its parent is this frame or not a BaseFrame.
            dlg.toFront();
        }
    }
    
    private void suppressActivation() {
        ignoreActivation = true;
    }

    /**
     * @return Finds the current dialog, the active or visible frame, or <code>null</code> if there is none.
     */
    public static Window getActiveWindow() {
        // An open owned dialog takes priority over any frame.
        Window window = OwnedDialog.getCurrentDialog();
        if ( window == null ) {
            window = findActiveOrVisibleFrame();
        }
        return window;
    }

    public static Frame findActiveOrVisibleFrame() {
        // Try to return the ACTIVE frame.
        Frame[] frames = getFrames();
        // Two passes: any active frame wins over a frame that is merely visible; the first match
        // in array order is returned.
        for ( Frame f : frames ) {
            if ( f.isActive() ) {
                return f;
            }
        }

        // Try to return the VISIBLE frame.
        for ( Frame f : frames ) {
            if ( f.isVisible() ) {
                return f;
            }
        }
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Inner Classes
    ////////////////////////////////////////////////////////////////////////////////
    public static class DefaultSizedFrame extends BaseFrame {
        @Override
        protected int getDefaultWidth() { return 600; }
        @Override
        protected int getDefaultHeight() { return 400; }
    }

    public static class FixedOwnerFrame extends DefaultSizedFrame {
        private Frame frame;

        public FixedOwnerFrame(Frame frame) {
            this.frame = frame;
        }
        @Override
        protected Frame resolveOwner(BaseFrame owner) {
            // Ignores the argument and always returns the frame given to the constructor, which
            // may be null.
            return frame;
        }
    }

    /**
     * Holds the default coordinate state for dialog cascading.
     */
    public static class CascadeState {
        private int cursorX;
        private int cursorY;
        private int column;

        public CascadeState() {
            reset();
        }
        public int getCursorX() {
            return cursorX;
        }
        public void setCursorX(int cursorX) {
            this.cursorX = cursorX;
        }
        public int getCursorY() {
            return cursorY;
        }
        public void setCursorY(int cursorY) {
            this.cursorY = cursorY;
        }
        public void reset() {
            // The cursor starts one offset in from the origin and is re-validated against the
            // screen on first use.
            this.cursorX = CASCADE_OFFSET;
            this.cursorY = CASCADE_OFFSET;
            this.column = 0;
        }
    }
}
