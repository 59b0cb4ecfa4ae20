/*
 * A JFrame base class that sizes and places itself, remembers its bounds in normal state, saves
 * window state through WindowStateRegistry and records the last activated frame for the static
 * window-lookup helpers. The constructor installs listeners for look-and-feel changes, scale
 * changes, activation, window state, moves and resizes. These listeners keep normalBounds,
 * windowState and lastActive current, and they save state when a storage key exists. computeBounds
 * picks an initial rectangle in one of three ways: it centres the frame, cascades it through a
 * WindowCascade shared by all frames, or leaves placement to WindowStateRegistry. Subclasses
 * supply default sizes, where a negative value means "at least this much, or the preferred size if
 * that is larger".
 */
package com.welneria.framework.gui;

import com.install4j.api.Util;
import com.formdev.flatlaf.util.SystemInfo;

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
import java.lang.reflect.Method;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public abstract class BaseFrame extends JFrame implements WindowHolder, MouseHandler, PropertyChangeListener {

    /**
     * Tries three sources in order: the screen device that has focus, the last activated BaseFrame
     * if it is still visible, then any active AWT frame. Returns null when none of them applies.
     */
    public static GraphicsConfiguration getCurrentGraphicsConfiguration() {
        GraphicsDevice gd = SwingUtils.getFocusedScreenDevice();
        if (gd != null) {
            return gd.getDefaultConfiguration();
        }
        // Fall back to the last activated frame
        if (BaseFrame.lastActive != null) {
            BaseFrame frame = getLastActiveFrame();
            if (frame != null && frame.isVisible()) {
                return frame.getGraphicsConfiguration();
            }
        }
        for (Frame frame : Frame.getFrames()) {
            if (frame.isActive()) {
                return frame.getGraphicsConfiguration();
            }
        }
        return null;
    }

    /**
     * Sets the client properties only where FlatLaf's SystemInfo reports macOS full-window-content
     * support; on other platforms the root pane is left unchanged.
     */
    public static void applyRootPaneStyle(JRootPane rootPane) {
        if (SystemInfo.isMacFullWindowContentSupported) {
            // we want transparent title bar on macOS
            rootPane.putClientProperty("apple.awt.fullWindowContent", true);
            rootPane.putClientProperty("apple.awt.transparentTitleBar", true);
        }
    }

    /**
     * Returns null both when no frame has been activated yet and when the weakly held frame has
     * been garbage collected.
     */
    public static BaseFrame getLastActiveFrame() {
        return lastActive != null ? lastActive.get() : null;
    }

    /**
     * Mutable position for the next cascaded window. The offsets move diagonally by CASCADE_X and
     * CASCADE_Y, and column counts how many times cascadeBounds has wrapped to a new column.
     */
    public static class WindowCascade {
        private int offsetX, offsetY;

        private int column;

        public WindowCascade() {
            reset();
        }

        public int getOffsetX() {
            return offsetX;
        }

        public void setOffsetX(int offsetX) {
            this.offsetX = offsetX;
        }

        public int getOffsetY() {
            return offsetY;
        }

        public void setOffsetY(int offsetY) {
            this.offsetY = offsetY;
        }

        /**
         * Starts the cascade one step in from the origin, at (22, 22), in column 0.
         */
        public void reset() {
            offsetX = CASCADE_X;
            offsetY = CASCADE_Y;
            column = 0;
        }
    }

    private static final int CASCADE_X = 22;
    private static final int CASCADE_Y = 22;

    /**
     * One static instance shared by every BaseFrame whose getCascade is not overridden, so each
     * cascaded frame moves the position on for the next one.
     */
    private static WindowCascade cascade = new WindowCascade();

    /**
     * Set on a frame just before another frame raises it, so that raiseActiveFrame ignores the
     * activation caused by that toFront exactly once.
     */
    private boolean suppressActivation = false;
    /**
     * Held weakly so a disposed frame can still be collected; replaced on each window activation.
     */
    private static WeakReference<BaseFrame> lastActive;

    /**
     * Updated only by moves and resizes in NORMAL extended state, so it keeps the restorable size
     * while the frame is maximized.
     */
    private Rectangle normalBounds;
    /**
     * Bounds passed to setNormalBounds; the window state listener applies them on the next change
     * to NORMAL and then clears them.
     */
    private Rectangle pendingBounds;
    /**
     * Set by computeBounds when positioning is left to WindowStateRegistry; nothing here resets
     * it.
     */
    private boolean deferredPlacement;
    private boolean locked;
    private int windowState = Frame.NORMAL;

    /**
     * The listeners are installed while the superclass constructor runs, before any subclass
     * fields are initialised, so overrides called from initListeners cannot rely on those fields.
     */
    public BaseFrame() {
        initListeners();
    }

    /**
     * Returns the extended state recorded by the last window state event.
     */
    public int getWindowState() {
        return windowState;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only the UIManager "lookAndFeel" property triggers a full component tree update,
        // followed by the subclass hook.
        if (evt.getPropertyName().equals("lookAndFeel")) {
            SwingUtilities.updateComponentTreeUI(this);
            onLookAndFeelChanged();
        }
    }

    @Override
    public void setVisible(boolean visibleNew) {
        // The registry is told about the change, with the storage key and placement mode, before
        // the superclass actually shows or hides the window.
        WindowStateRegistry.updateWindowState(this, visibleNew, getStorageKey(), getPlacementMode());

        super.setVisible(visibleNew);
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
    }

    public Rectangle getNormalBounds() {
        return normalBounds;
    }

    /**
     * Stores the value both as the current normal bounds and as pending. The pending copy is
     * applied only when a window state event reports NORMAL, so on a maximized frame the bounds
     * take effect once it is restored.
     */
    public void setNormalBounds(Rectangle normalBounds) {
        this.pendingBounds = normalBounds;

        this.normalBounds = normalBounds;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isDeferredPlacement() {
        return deferredPlacement;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * The default null disables saving in updateTitleStorage and makes computeBounds position the
     * frame itself.
     */
    protected String getStorageKey() {
        return null;
    }

    protected WindowStateRegistry.PositionMode getPlacementMode() {
        return WindowStateRegistry.PositionMode.ABSOLUTE;
    }

    @Override
    public void dispose() {
        // Removes the listener that initListeners added to the static UIManager list; while it
        // stays registered, that list keeps this frame reachable.
        UIManager.removePropertyChangeListener(this);
        com.welneria.framework.gui.rollover.WindowRegistry.unregister(this);
        super.dispose();
    }

    @Override
    protected JRootPane createRootPane() {
        // Uses MainWindowHolder's shared root pane when there is one, otherwise a new pane; either
        // way it goes through prepareRootPane.
        JRootPane rootPane = MainWindowHolder.getSharedRootPane();
        if (rootPane != null) {
            return MainWindowHolder.prepareRootPane(rootPane);
        }
        return MainWindowHolder.prepareRootPane(super.createRootPane());
    }

    /**
     * Compute the initial bounds for this frame
     * @param center whether to center the frame on the screen instead of cascading it
     * @return the initial bounds
     */
    public Rectangle computeBounds(boolean center) {
        // Make sure that the window has a reasonable size
        Rectangle fullBounds = SwingUtils.getUsableBounds(getCurrentGraphicsConfiguration());
        // Defaults are first capped by the usable screen size, for example 600 on a 1280-wide area
        // stays 600 but becomes 500 on a 500-wide area. A negative default passes through Math.min
        // unchanged and then becomes the larger of its absolute value and the preferred size: -400
        // with a preferred width of 520 gives 520.
        int defaultWidth = Math.min(fullBounds.width, getDefaultWidth());
        int defaultHeight = Math.min(fullBounds.height, getDefaultHeight());

        Dimension prefSize = getPreferredSize();
        if (defaultWidth < 0) {
            defaultWidth = Math.max(-defaultWidth, prefSize.width);
        }
        if (defaultHeight < 0) {
            defaultHeight = Math.max(-defaultHeight, prefSize.height);
        }

        // Start at the top left of the screen with the default size
        Rectangle bounds = new Rectangle(fullBounds.x, fullBounds.y, defaultWidth, defaultHeight);

        // Frames with a storage key and restore enabled get their position later from
        // WindowStateRegistry, so they are neither centred nor cascaded here.
        if (center || !WindowStateRegistry.isEnabled() || getStorageKey() == null) {
            if (center) {
                // Center on associated screen
                bounds.x = fullBounds.x + (fullBounds.width - defaultWidth) / 2;
                bounds.y = fullBounds.y + (fullBounds.height - defaultHeight) / 2;
            } else {
                // Cascade it one below the previous one.
                cascadeBounds(bounds);
            }
        } else {
            deferredPlacement = true;
        }

        SwingUtils.keepOnScreen(bounds);

        // Any dimension under 10 pixels after keepOnScreen is replaced by the subclass default,
        // applying the negative-means-minimum rule again but not the screen cap.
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

        // Shift down slightly for screencasts
        if (Boolean.getBoolean("zendeno.screencast")) {
            bounds.y += 3;
        }

        return bounds;
    }

    /**
     * Enable full screen on macOS
     */
    protected final void enableFullScreen() {
        // Reflection lets this class load where com.apple.eawt is absent; any failure, such as a
        // missing class or method, is ignored and full screen stays unavailable.
        try {
            if (Util.isMacOS()) {
                Class<?> fullScreenUtilities = Class.forName("com.apple.eawt.FullScreenUtilities");
                Method setWindowCanFullScreen = fullScreenUtilities.getMethod("setWindowCanFullScreen", Window.class, Boolean.TYPE);
                // The method is static, so the receiver passed to invoke is ignored.
                setWindowCanFullScreen.invoke(fullScreenUtilities, this, true);
            }
        } catch (Throwable t) {
            /* ignore */
        }
    }

    /**
     * Writes x and y into bounds, leaves the size alone, and advances the cascade, using the
     * usable area of the screen that contains bounds.
     */
    public void cascadeBounds(Rectangle bounds) {
        WindowCascade localCascade = getCascade();

        Rectangle fullScreenBounds = SwingUtils.getUsableBounds(SwingUtils.findConfigurationContaining(bounds));

        // Make sure top left corner is on the visible part of the screen.
        if (localCascade.offsetX < fullScreenBounds.x)
            localCascade.offsetX = fullScreenBounds.x;
        if (localCascade.offsetY < fullScreenBounds.y)
            localCascade.offsetY = fullScreenBounds.y;
        if (!fullScreenBounds.contains(localCascade.offsetX, localCascade.offsetY)) {
            // Position is off screen. Set to default location.
            localCascade.offsetX = fullScreenBounds.x;
            localCascade.offsetY = fullScreenBounds.y;
        }

        // When the window would cross the bottom edge, a new column starts at the top, with x
        // computed from the column alone: column 1 gives 44. If half the window width would then
        // cross the right edge, the cascade goes back to the left edge and column 0.
        if (localCascade.offsetY + bounds.height > fullScreenBounds.y + fullScreenBounds.height) {
            // End of this column. Go to the next.
            localCascade.column++;
            localCascade.offsetY = fullScreenBounds.y;
            localCascade.offsetX = (localCascade.column + 1) * CASCADE_X;
            if (localCascade.offsetX + bounds.width / 2 > fullScreenBounds.x + fullScreenBounds.width) {
                // No room for another column, reset to beginning.
                localCascade.offsetX = fullScreenBounds.x;
                localCascade.column = 0;
            }
        }

        bounds.x = localCascade.offsetX;
        bounds.y = localCascade.offsetY;

        // Increment for next window.
        localCascade.offsetX += CASCADE_X;
        localCascade.offsetY += CASCADE_Y;
    }

    public WindowCascade getCascade() {
        return cascade;
    }

    public static WindowCascade getSharedCascade() {
        return cascade;
    }

    /**
     * A negative value means a minimum: the larger of its absolute value and the preferred size
     * (see computeBounds).
     */
    protected abstract int getDefaultWidth();

    protected abstract int getDefaultHeight();

    /**
     * Read once during construction by initListeners.
     */
    protected boolean shouldExcludeFromModality() {
        return false;
    }

    @Override
    public Window getWindow() {
        return this;
    }

    public Class<?> getOwnerClass() {
        return getClass();
    }

    public Object getSelf() {
        return this;
    }

    protected void onLookAndFeelChanged() {
        // nothing here
    }

    /**
     * Sets a BorderLayout on the existing content pane and puts the panel in its centre; children
     * already in the pane are not removed.
     */
    protected void setContentPanel(JPanel contentPane) {
        Container superContentPane = getContentPane();
        superContentPane.setLayout(new BorderLayout());
        superContentPane.add(contentPane, BorderLayout.CENTER);
    }


    @Override
    public void onMousePressed(MouseEvent event) {
        // override in subclass
    }

    @Override
    public void onMouseReleased(MouseEvent event) {
        // override in subclass
    }


    private void initListeners() {
        // The frame background follows the look-and-feel "control" colour as it was at
        // construction.
        setBackground(UIManager.getColor("control"));
        UIManager.addPropertyChangeListener(this);

        // Forwards changes of the graphicsContextScaleTransform property to the
        // onGraphicsScaleChanged hook.
        addPropertyChangeListener((e) -> {
            if (e.getPropertyName().equals("graphicsContextScaleTransform")) {
                onGraphicsScaleChanged();
            }
        });

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                BaseFrame.this.onWindowActivated(e);
            }

            @Override
            public void windowDeactivated(WindowEvent e) {
                BaseFrame.this.onWindowDeactivated(e);
            }
        });

        addWindowStateListener((e) -> {
            // Every state event updates windowState. pendingBounds is used only once, because it
            // is cleared right after setBounds, so later returns to NORMAL do not apply it again.
            windowState = e.getNewState();
            if (e.getNewState() == Frame.NORMAL) {
                if (pendingBounds != null) {
                    // Apply the bounds after the window is actually un-maximized
                    setBounds(pendingBounds);
                    pendingBounds = null;
                }
            }
            // Window state changes, moves and resizes all call updateTitleStorage, which saves
            // only for frames that are visible and have a key.
            updateTitleStorage();
        });

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                if (BaseFrame.this.getExtendedState() == Frame.NORMAL) {
                    // Only consider the bounds in normal state, not for maximized/fullscreen
                    normalBounds = getBounds();
                }
                updateTitleStorage();
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                if (BaseFrame.this.getExtendedState() == Frame.NORMAL) {
                    // Only consider the bounds in normal state, not for maximized/fullscreen
                    normalBounds = getBounds();
                }
                updateTitleStorage();
            }
        });

        // Excluded frames stay usable while application-modal dialogs are open.
        if (shouldExcludeFromModality()) {
            setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        }
    }

    protected void onGraphicsScaleChanged() {
        // nothing here
    }

    /**
     * Other windows are raised first, then state is saved, and finally this frame becomes the last
     * active one.
     */
    protected void onWindowActivated(WindowEvent e) {
        raiseActiveFrame();
        updateTitleStorage();
        lastActive = new WeakReference<>(this);
    }

    protected void onWindowDeactivated(WindowEvent e) {
        // nothing here
    }

    /**
     * Does nothing for hidden frames or a null storage key.
     */
    private void updateTitleStorage() {
        String key = getStorageKey();
        if (isVisible() && key != null) {
            WindowStateRegistry.saveWindowState(this, key, getPlacementMode(), true);
        }
    }

    /**
     * Brings MainWindowHolder's last active window to the front, then the main window. A raised
     * BaseFrame is flagged first so that its own activation returns early here instead of raising
     * windows again, which would make frames keep raising each other.
     */
    private synchronized void raiseActiveFrame() {
        // Skip one activation after this frame was raised by another frame
        if (suppressActivation) {
            suppressActivation = false;
            return;
        }

        MainWindowHolder holder = MainWindowHolder.getInstance();

        Window window = null;
        if (holder != null) {
            window = holder.getLastActiveWindow();
        }

        // The window is raised only if it is a visible BaseFrame other than this frame.
        if (window != null
                && window.isVisible()
                && window instanceof BaseFrame
                && window != this) {
            // Suppress the activation event caused by raising it
            ((BaseFrame) window).suppressNextActivation();
            window.toFront();
        }

        // Raise the main window
        if (holder != null) {
            holder.toFront();
        }
    }

    private void suppressNextActivation() {
        suppressActivation = true;
    }

    /**
     * Returns the main window, or an active or visible frame if there is none.
     */
    public static Window getActiveWindow() {
        // Prefers the main window held by MainWindowHolder and falls back to findActiveFrame, so
        // it can return null.
        Window window = MainWindowHolder.getInstance();
        if (window == null) {
            window = findActiveFrame();
        }
        return window;
    }

    /**
     * Precedence: the active BaseDialog, then the top dialog of the last active (or found)
     * BaseFrame, then that frame itself, which may be null.
     */
    public static Window getCurrentWindow() {
        BaseDialog currentDialog = BaseDialog.getActiveDialog();
        if (currentDialog != null) {
            return currentDialog;
        }

        Frame frame = getLastActiveFrame();
        if (frame == null || !frame.isVisible()) {
            frame = findActiveFrame();
        }
        if (frame instanceof BaseFrame) {
            BaseDialog topDialog = BaseDialog.getTopDialog((BaseFrame) frame);
            if (topDialog != null) {
                return topDialog;
            }
        }
        return frame;
    }

    /**
     * Makes two passes over all application frames in getFrames order, first for an active frame,
     * then for any visible one; returns null if neither exists.
     */
    public static Frame findActiveFrame() {
        Frame[] frames = getFrames();

        // try to find active frame
        for (Frame frame : frames) {
            if (frame.isActive()) {
                return frame;
            }
        }

        // try to find visible frame
        for (Frame frame : frames) {
            if (frame.isVisible()) {
                return frame;
            }
        }

        return null;
    }

    /**
     * A 600x400 frame cascaded from the shared position, with bounds set in the constructor once
     * BaseFrame's listeners exist.
     */
    public static class DefaultFrame extends BaseFrame {

        public DefaultFrame() {
            Rectangle defaultBounds = computeBounds(false);
            setBounds(defaultBounds);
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

        /**
         * getWindow reports the owner rather than this frame; owner is stored only after the
         * superclass constructors have run.
         */
        public OwnedFrame(Frame owner) {
            super();
            this.owner = owner;
        }

        @Override
        public Window getWindow() {
            return owner;
        }
    }
}
