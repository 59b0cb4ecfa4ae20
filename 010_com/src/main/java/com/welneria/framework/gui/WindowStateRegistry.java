/*
 * Saves and restores a window's size, position and maximized state under a string key. The state
 * goes either to a per-key in-memory store that lasts for the running session, or to a user
 * Preferences node beneath the application's preference root. updateWindowState is the entry point
 * on a visibility change: showing a window restores it, and hiding it saves to the persistent
 * store. Restoring reads the temporary store for a key before the persistent one. The static
 * enabled flag gates both saving and restoring, and the windowStores map is static state shared by
 * every caller. PositionMode chooses whether the position is kept as screen coordinates, as an
 * offset from the owner, or not at all.
 */
package com.welneria.framework.gui;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import com.welneria.framework.CommonApplicationServices;
import com.welneria.framework.util.PreferencesUtil;

public class WindowStateRegistry {

    /**
     * ABSOLUTE keeps screen x and y, OFFSET keeps the distance from the owner's origin, and
     * SIZE_ONLY keeps only the size (plus the maximized flag for frames).
     */
    public static enum PositionMode { ABSOLUTE, OFFSET, SIZE_ONLY }

    /**
     * Child node under the application's preference root; each window key becomes a child of it
     * holding the keys below.
     */
    private static final String WINDOWS_NODE = "windows";
    private static final String WIDTH_KEY = "width";
    private static final String HEIGHT_KEY = "height";
    private static final String X_KEY = "x";
    private static final String Y_KEY = "y";
    private static final String OFFSET_X_KEY = "offsetx";
    private static final String OFFSET_Y_KEY = "offsety";
    private static final String MAXIMIZED_KEY = "maximized";

    /**
     * Process-wide switch read by saveWindowState and restoreWindowState; when false, both return
     * without touching any store.
     */
    private static boolean enabled = true;
    /**
     * Session-only stores created by temporary saves, keyed by window key; they are never written
     * to Preferences and are checked first on restore.
     */
    private static Map<String, MemoryWindowStore> windowStores = new HashMap<String, MemoryWindowStore>();

    public static void setEnabled(boolean enabled) {
        WindowStateRegistry.enabled = enabled;
    }

    public static boolean isEnabled() {
        return WindowStateRegistry.enabled;
    }

    /**
     * Removes the whole windows node, dropping every persisted window state; the in-memory stores
     * are left as they are. Any failure is swallowed.
     */
    public static void clearPreferences() {
        try {
            Preferences windows = WindowStateRegistry.getRootPreferences();
            windows.removeNode();
            PreferencesUtil.flush(windows);
        } catch (Throwable t) {
            // ignored
        }
    }

    /**
     * isVisible is the visibility the window is about to take. The call does nothing for a null
     * key, or when the window already has that visibility, so only real transitions act. Hiding
     * saves with temporary false.
     */
    public static void updateWindowState(Window window, boolean isVisible, String windowRegistryKey,
            PositionMode positionMode) {
        if (windowRegistryKey == null) {
            return;
        }
        if (window.isVisible() == isVisible) {
            return;
        }
        if (isVisible) {
            WindowStateRegistry.restoreWindowState(window, windowRegistryKey, positionMode);
        } else {
            WindowStateRegistry.saveWindowState(window, windowRegistryKey, positionMode, false);
        }
    }

    /**
     * temporary selects the in-memory store instead of Preferences; any failure is printed and not
     * passed to the caller.
     */
    public static void saveWindowState(Window window, String key, PositionMode positionMode, boolean temporary) {
        if (!WindowStateRegistry.enabled) {
            return;
        }
        try {
            doSaveWindowState(window, key, positionMode, temporary);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static void doSaveWindowState(Window window, String key, PositionMode positionMode, boolean temporary) {
        WindowStore windowStore = getWindowStore(key, temporary, true);
        if (windowStore == null) {
            return;
        }
        Rectangle bounds;
        // For a BaseFrame, the maximized flag is recorded and the size comes from getNormalBounds.
        // Other windows use their current bounds and leave any stored maximized value unchanged.
        if (window instanceof BaseFrame) {
            BaseFrame frame = (BaseFrame) window;
            windowStore.setMaximized(frame.getExtendedState() == Frame.MAXIMIZED_BOTH);
            bounds = frame.getNormalBounds();
        } else {
            bounds = window.getBounds();
        }
        if (bounds != null) {
            windowStore.setWidth(bounds.width);
            windowStore.setHeight(bounds.height);
            // SIZE_ONLY has no case, so only width and height are written. OFFSET saves only while
            // the owner exists and is visible, otherwise the old offset stays. Example: a dialog
            // at x=300 with its owner at x=100 stores offsetx 200.
            switch (positionMode) {
                case ABSOLUTE:
                    windowStore.setX(bounds.x);
                    windowStore.setY(bounds.y);
                    break;
                case OFFSET:
                    Window owner = window.getOwner();
                    if (owner != null && owner.isVisible()) {
                        windowStore.setOffsetX(bounds.x - owner.getX());
                        windowStore.setOffsetY(bounds.y - owner.getY());
                    }
                    break;
            }
        }
        // For the Preferences store this writes the values through PreferencesUtil; for the memory
        // store it does nothing.
        windowStore.flush();
    }

    /**
     * Returns early when disabled or when the window is a locked BaseFrame; exceptions from the
     * restore are printed and swallowed.
     */
    public static void restoreWindowState(Window window, String key, PositionMode positionMode) {
        if (!WindowStateRegistry.enabled) {
            return;
        }
        if (window instanceof BaseFrame) {
            if (((BaseFrame) window).isLocked()) {
                return;
            }
        }
        try {
            doRestoreWindowState(window, key, positionMode);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static void doRestoreWindowState(Window window, String key, PositionMode positionMode) {
        // Setting the system property windowRegistry.disable to true turns off restoring only;
        // saving still runs.
        if (Boolean.getBoolean("windowRegistry.disable")) {
            return;
        }
        // A temporary store saved this session wins over the persisted one. create is false, so a
        // key with no saved state yields null and the window is left as it is.
        WindowStore windowStore = getWindowStore(key, true, false);
        if (windowStore == null) {
            windowStore = getWindowStore(key, false, false);
        }
        if (windowStore == null) {
            return;
        }
        // The current bounds supply the default for each value the Preferences store lacks, so an
        // unsaved field keeps its current value. The memory store ignores defaults and returns its
        // fields, which start at 0.
        Rectangle bounds = window.getBounds();
        int width = windowStore.getWidth(bounds.width);
        int height = windowStore.getHeight(bounds.height);
        Rectangle screenBounds = SwingUtils.getUsableBounds(BaseFrame.getCurrentGraphicsConfiguration());
        // A saved size that reaches the usable screen width or height skips the whole restore,
        // including position and maximized state. Example: with a 1920x1040 usable area, a saved
        // 1920x800 is ignored.
        if (width < screenBounds.width && height < screenBounds.height) {
            // The size is applied only when both sides exceed 200. A saved 150x600 keeps the
            // current size, but the position is still restored.
            if (width > 200 && height > 200) {
                bounds.width = width;
                bounds.height = height;
            }
            Window owner = window.getOwner();
            switch (positionMode) {
                case ABSOLUTE:
                    bounds.x = windowStore.getX(bounds.x);
                    bounds.y = windowStore.getY(bounds.y);
                    SwingUtils.keepOnScreen(bounds);
                    break;
                case OFFSET:
                    if (owner != null && owner.isVisible()) {
                        // Without a stored offset, the default centres the window over its owner.
                        // An owner at x=100 with width 800 and a window 400 wide gives (800-400)/2
                        // = 200, so x = 300.
                        bounds.x = windowStore.getOffsetX((owner.getWidth() - bounds.width) / 2) + owner.getX();
                        bounds.y = windowStore.getOffsetY((owner.getHeight() - bounds.height) / 2) + owner.getY();
                    }
                    // keepOnScreen also runs when the owner is missing or hidden, and then applies
                    // to the window's current position.
                    SwingUtils.keepOnScreen(bounds);
                    break;
                case SIZE_ONLY:
                    // For a BaseDialog, the restored size is handed to toBounds, which returns the
                    // whole rectangle; other windows keep their current position.
                    if (window instanceof BaseDialog) {
                        bounds = ((BaseDialog)window).toBounds(bounds.getSize());
                    }
                    break;
            }
            if (window instanceof BaseFrame) {
                BaseFrame frame = (BaseFrame) window;
                // For a frame with deferred placement, the computed bounds are passed to
                // cascadeBounds before they are applied.
                if (frame.isDeferredPlacement()) {
                    frame.cascadeBounds(bounds);
                }
                // The bounds are set before the maximized state is applied, and setNormalBounds
                // then records them as the frame's normal bounds.
                boolean maximized = windowStore.isMaximized(false);
                window.setBounds(bounds);
                if (maximized) {
                    frame.setExtendedState(Frame.MAXIMIZED_BOTH);
                    frame.setNormalBounds(bounds);
                } else {
                    window.setBounds(bounds);
                }
            } else {
                window.setBounds(bounds);
            }
        }
    }

    /**
     * Temporary stores are created on demand only when create is true; otherwise an absent key
     * gives null. For Preferences, create builds the node if needed; without it, the node must
     * already exist. A BackingStoreException during that check yields null, and each hit returns a
     * new wrapper.
     */
    private static WindowStore getWindowStore(String key, boolean temporary, boolean create) {
        if (temporary) {
            MemoryWindowStore result = windowStores.get(key);
            if (result == null && create) {
                result = new MemoryWindowStore();
                windowStores.put(key, result);
            }
            return result;
        } else {
            Preferences root = getRootPreferences();
            try {
                if (create || root.nodeExists(key)) {
                    return new PreferencesWindowStore(root.node(key));
                }
            } catch (BackingStoreException e) {
                // Ignore
            }
            return null;
        }
    }

    /**
     * The path runs from the user root through the application's preference root path to the
     * windows node; Preferences.node creates nodes that are missing.
     */
    private static Preferences getRootPreferences() {
        return Preferences.userRoot().node(CommonApplicationServices.getInstance().getPreferenceRootPath()).node(WINDOWS_NODE);
    }

    /**
     * Each getter takes the value to return when nothing is stored; an implementation may ignore
     * it.
     */
    private static interface WindowStore {
        public int getX(int def);
        public void setX(int x);
        public int getY(int def);
        public void setY(int y);
        public int getWidth(int def);
        public void setWidth(int width);
        public int getHeight(int def);
        public void setHeight(int height);
        public int getOffsetX(int def);
        public void setOffsetX(int offsetX);
        public int getOffsetY(int def);
        public void setOffsetY(int offsetY);
        public boolean isMaximized(boolean def);
        public void setMaximized(boolean maximized);
        public void flush();
    }

    /**
     * Keeps each value as its own key in one Preferences node per window key; getters fall back to
     * the given default when a key is missing.
     */
    private static class PreferencesWindowStore implements WindowStore {

        private Preferences preferences;

        private PreferencesWindowStore(Preferences preferences) {
            this.preferences = preferences;
        }

        @Override
        public int getX(int def) {
            return this.preferences.getInt(X_KEY, def);
        }

        @Override
        public void setX(int x) {
            this.preferences.putInt(X_KEY, x);
        }

        @Override
        public int getY(int def) {
            return this.preferences.getInt(Y_KEY, def);
        }

        @Override
        public void setY(int y) {
            this.preferences.putInt(Y_KEY, y);
        }

        @Override
        public int getWidth(int def) {
            return this.preferences.getInt(WIDTH_KEY, def);
        }

        @Override
        public void setWidth(int width) {
            this.preferences.putInt(WIDTH_KEY, width);
        }

        @Override
        public int getHeight(int def) {
            return this.preferences.getInt(HEIGHT_KEY, def);
        }

        @Override
        public void setHeight(int height) {
            this.preferences.putInt(HEIGHT_KEY, height);
        }

        @Override
        public int getOffsetX(int def) {
            return this.preferences.getInt(OFFSET_X_KEY, def);
        }

        @Override
        public void setOffsetX(int offsetX) {
            this.preferences.putInt(OFFSET_X_KEY, offsetX);
        }

        @Override
        public int getOffsetY(int def) {
            return this.preferences.getInt(OFFSET_Y_KEY, def);
        }

        @Override
        public void setOffsetY(int offsetY) {
            this.preferences.putInt(OFFSET_Y_KEY, offsetY);
        }

        @Override
        public boolean isMaximized(boolean def) {
            return this.preferences.getBoolean(MAXIMIZED_KEY, def);
        }

        @Override
        public void setMaximized(boolean maximized) {
            this.preferences.putBoolean(MAXIMIZED_KEY, maximized);
        }

        @Override
        public void flush() {
            PreferencesUtil.flush(this.preferences);
        }
    }

    /**
     * Plain fields for one session; getters ignore the default, so values never saved read as 0 or
     * false.
     */
    private static class MemoryWindowStore implements WindowStore {

        private int x;
        private int y;
        private int width;
        private int height;
        private int offsetX;
        private int offsetY;
        private boolean maximized;

        @Override
        public int getX(int def) {
            return x;
        }

        @Override
        public void setX(int x) {
            this.x = x;
        }

        @Override
        public int getY(int def) {
            return y;
        }

        @Override
        public void setY(int y) {
            this.y = y;
        }

        @Override
        public int getWidth(int def) {
            return width;
        }

        @Override
        public void setWidth(int width) {
            this.width = width;
        }

        @Override
        public int getHeight(int def) {
            return height;
        }

        @Override
        public void setHeight(int height) {
            this.height = height;
        }

        @Override
        public int getOffsetX(int def) {
            return offsetX;
        }

        @Override
        public void setOffsetX(int offsetX) {
            this.offsetX = offsetX;
        }

        @Override
        public int getOffsetY(int def) {
            return offsetY;
        }

        @Override
        public void setOffsetY(int offsetY) {
            this.offsetY = offsetY;
        }

        @Override
        public boolean isMaximized(boolean def) {
            return maximized;
        }

        @Override
        public void setMaximized(boolean maximized) {
            this.maximized = maximized;
        }

        @Override
        public void flush() {
            // Nothing to flush
        }
    }
}
