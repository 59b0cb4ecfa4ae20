package com.welneria.framework.gui;

import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JPanel;

/**
 * The frame of an application window. It keeps its place on the screen under its frame key and
 * knows the application's main and active frames, which dialogs take as their owners.
 */
public class AppFrame extends BaseFrame {

    private static final int DEFAULT_WIDTH = 800;
    private static final int DEFAULT_HEIGHT = 600;

    /**
     * The first application frame that was created: the main window.
     */
    private static AppFrame mainFrame;

    /**
     * Whether the frame is to be shown when the application starts.
     */
    private boolean visibleOnStart;

    public AppFrame() {
        synchronized (AppFrame.class) {
            if (mainFrame == null) {
                mainFrame = this;
            }
        }
    }

    // ---- the frames of the application

    /**
     * Returns the main window, or null while there is none.
     */
    public static AppFrame getMainFrame() {
        return mainFrame;
    }

    public static AppFrame getMainWindow() {
        return getMainFrame();
    }

    public static AppFrame getInstance() {
        return getMainFrame();
    }

    public static AppFrame getRootFrame() {
        return getMainFrame();
    }

    /**
     * Returns the application frame that was active last and is still showing, else the main
     * window.
     */
    public static AppFrame getActiveFrame() {
        BaseFrame last = getLastActiveFrame();
        if (last instanceof AppFrame && last.isVisible()) {
            return (AppFrame) last;
        }
        for (Frame frame : getFrames()) {
            if (frame instanceof AppFrame && frame.isActive()) {
                return (AppFrame) frame;
            }
        }
        return mainFrame;
    }

    public static AppFrame getCurrentFrame() {
        return getActiveFrame();
    }

    public static AppFrame getFrame() {
        return getActiveFrame();
    }

    /**
     * Returns the application frame that has the focus or, if none has, the one active last;
     * else the main window. Null if there is no application frame.
     */
    public static AppFrame findActiveWindow() {
        Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        while (window != null && !(window instanceof AppFrame)) {
            window = window.getOwner();
        }
        return window != null ? (AppFrame) window : getActiveFrame();
    }

    // ---- placement

    /**
     * The size the frame gets when it is shown the first time.
     */
    @Override
    protected int getDefaultWidth() {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getDefaultHeight() {
        return DEFAULT_HEIGHT;
    }

    /**
     * The key under which the place of the frame is kept, or null if it is not kept.
     */
    protected String getFrameKey() {
        return null;
    }

    protected LayoutMode getLayoutMode() {
        return LayoutMode.ABSOLUTE;
    }

    @Override
    protected String getStorageKey() {
        return getFrameKey();
    }

    @Override
    protected WindowStateRegistry.PositionMode getPlacementMode() {
        return WindowStateRegistry.PositionMode.valueOf(getLayoutMode().name());
    }

    /**
     * Whether the frame draws its own title bar.
     */
    protected boolean isCustomDecorated() {
        return false;
    }

    /**
     * The bounds of the frame in the normal state, also while it is maximized or iconified. With
     * update set, the current bounds are taken first when the frame is in the normal state.
     */
    public Rectangle getNormalBounds(boolean update) {
        if (update && getExtendedState() == Frame.NORMAL && isShowing()) {
            setNormalBounds(getBounds());
        }
        Rectangle bounds = getNormalBounds();
        return bounds != null ? bounds : getBounds();
    }

    /**
     * The bounds the frame gets when it is first shown: centered or cascaded below the frame
     * shown before, in its default size.
     */
    public Rectangle getInitialBounds(boolean center) {
        return computeBounds(center);
    }

    /**
     * Shows the panel as the content of the frame.
     */
    public void setMainPanel(JPanel panel) {
        setContentPane(panel);
    }

    public boolean isVisibleOnStart() {
        return visibleOnStart;
    }

    public void setVisibleOnStart(boolean visibleOnStart) {
        this.visibleOnStart = visibleOnStart;
    }

    // ---- identity

    public String getWindowName() {
        return getTitle();
    }

    public Object getOwnerObject() {
        return this;
    }

    /**
     * What the frame shows: the object that owns it.
     */
    public Object getContent() {
        return getOwnerObject();
    }

    /**
     * The frame a dialog of this owner is placed on: the frame itself.
     */
    protected Frame resolveOwner(AppFrame owner) {
        return owner;
    }
}
