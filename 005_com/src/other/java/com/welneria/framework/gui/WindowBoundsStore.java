/*
 * Saves a window's size, position and maximized state under a string key when it is hidden, and
 * applies them again when it is shown. Each key maps to one BoundsStorage, either an in-memory
 * entry for the running process or a preferences node named by the key. handleVisibilityChange
 * routes to saveBounds or restoreBounds, which check the enabled flag and hand over to storeBounds
 * or applyBounds; these pick the storage through getStorage and let the PlacementMode decide which
 * coordinates to write or read.
 */
package com.welneria.framework.gui;

import java.awt.Rectangle;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

import com.welneria.framework.Dialogs;

/**
 * Holds the size and location of windows by key and restores them when the
 * windows are shown again.
 *
 * Bounds are kept either in memory or in the user preferences below the
 * application's preference root path. Restoring can be switched off with the
 * system property "windowRegistry.disable".
 */
public class WindowBoundsStore {

    /**
     * ABSOLUTE keeps screen x and y, OFFSET keeps the position relative to the owner window, and
     * SIZE_ONLY keeps only width and height, letting a BaseDialog derive its location from its
     * size on restore.
     */
    public static enum PlacementMode {
        ABSOLUTE,
        OFFSET,
        SIZE_ONLY
    }

    private static final String WINDOWS_NODE = "windows";
    private static final String WIDTH_KEY = "width";
    private static final String HEIGHT_KEY = "height";
    private static final String X_KEY = "x";
    private static final String Y_KEY = "y";
    private static final String OFFSET_X_KEY = "offsetx";
    private static final String OFFSET_Y_KEY = "offsety";
    private static final String MAXIMIZED_KEY = "maximized";

    /**
     * Checked by both saveBounds and restoreBounds, whereas the windowRegistry.disable system
     * property only stops restoring.
     */
    private static boolean enabled = true;

    /**
     * In-memory entries by window key, created on the first memory-only save and not removed here;
     * clearPreferences leaves them as they are.
     */
    private static Map<String, MemoryBoundsStorage> boundsStores = new HashMap<String, MemoryBoundsStorage>();

    public static void setEnabled(boolean enabled) {
        WindowBoundsStore.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Clears any preferences that may have been stored, so that a fresh session
     * will start with no retained settings.
     */
    public static void clearPreferences() {
        try {
            // Removing the windows node drops the stored bounds of every key at once; any failure
            // is silently ignored.
            Preferences w = rootNode();
            w.removeNode();
            w.flush();
        }
        catch (Throwable t) {}
    }

    /**
     * Restores or saves the bounds of a window whose visibility changes.
     * @param w Window whose visibility changes
     * @param visible Indicates if the window is being displayed or is being hidden.
     */
    public static void handleVisibilityChange(Window w, boolean visible, String key, PlacementMode mode) {
        // A null key means the window is not tracked. Because it acts only when the current
        // visibility differs from the requested one, this must be called before the visibility is
        // applied; called afterwards, nothing is saved or restored.
        if (key != null) {
            if (w.isVisible() != visible) {
                if (visible) {
                    restoreBounds(w, key, mode);
                }
                else {
                    // Hiding writes to the preferences rather than to memory, so the bounds
                    // outlive the process.
                    saveBounds(w, key, mode, false);
                }
            }
        }
    }

    public static void saveBounds(Window w, String key, PlacementMode mode, boolean memoryOnly) {
        if (!enabled) {
            return;
        }
        // Errors are printed and swallowed, so a storage failure does not propagate to the caller.
        try {
            storeBounds(w, key, mode, memoryOnly);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static void storeBounds(Window w, String key, PlacementMode mode, boolean memoryOnly) {
        Rectangle bounds = null;
        BoundsStorage storage = getStorage(key, memoryOnly, true);
        if (storage == null) {
            return;
        }
        // For a BaseFrame the bounds from getNormalBounds are stored instead of the current ones,
        // together with whether the frame is maximized in both directions.
        if (w instanceof BaseFrame) {
            BaseFrame f = (BaseFrame) w;
            storage.setMaximized(f.getExtendedState() == JFrame.MAXIMIZED_BOTH);
            bounds = f.getNormalBounds();
        }
        else {
            bounds = w.getBounds();
        }
        if (bounds != null) {
            storage.setWidth(bounds.width);
            storage.setHeight(bounds.height);
            // Width and height are written in every mode; ABSOLUTE and OFFSET add a position,
            // SIZE_ONLY writes none.
            switch (mode) {
            case ABSOLUTE:
                storage.setX(bounds.x);
                storage.setY(bounds.y);
                break;
            case OFFSET:
                Window p = w.getOwner();
                // Offsets are taken only against a visible owner, otherwise earlier offsets stay.
                // A window at x 300 with its owner at x 100 stores offsetx 200.
                if (p != null && p.isVisible()) {
                    storage.setOffsetX(bounds.x - p.getX());
                    storage.setOffsetY(bounds.y - p.getY());
                }
                break;
            }
        }
        storage.flush();
    }

    public static void restoreBounds(Window w, String key, PlacementMode mode) {
        if (!enabled) {
            return;
        }
        if (w instanceof BaseFrame &&
            ((BaseFrame) w).isBoundsLocked()) {
            return;
        }
        try {
            applyBounds(w, key, mode);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static void applyBounds(Window w, String key, PlacementMode mode) {
        if (Boolean.getBoolean("windowRegistry.disable")) {
            return;
        }
        // Try the in-memory storage first
        BoundsStorage node = getStorage(key, true, false);
        // Otherwise fall back to the user preferences
        if (node == null) {
            node = getStorage(key, false, false);
        }
        if (node == null) {
            return;
        }

        Rectangle bounds = w.getBounds();
        // The stored size is used only when both sides exceed 200 pixels: stored 150 by 400 keeps
        // the current size, 640 by 480 replaces it. The current width and height serve as defaults
        // for the lookup.
        int nWidth = node.getWidth(bounds.width);
        int nHeight = node.getHeight(bounds.height);
        if ((nWidth > 200) &&
            (nHeight > 200)) {
            bounds.width = nWidth;
            bounds.height = nHeight;
        }

        Window p = w.getOwner();
        switch (mode) {
        case ABSOLUTE:
            bounds.x = node.getX(bounds.x);
            bounds.y = node.getY(bounds.y);
            ScreenBounds.fitToScreen(bounds);
            break;
        case OFFSET:
            if (p != null && p.isVisible()) {
                // The default offset centres the window on its owner: owner at x 100, width 800,
                // window width 400 gives (800 - 400) / 2 = 200, so x becomes 300 when the
                // preferences node holds no offset. Without a visible owner the current position
                // is kept.
                bounds.x = node.getOffsetX((p.getWidth() - bounds.width)/2) + p.getX();
                bounds.y = node.getOffsetY((p.getHeight() - bounds.height)/2) + p.getY();
            }
            ScreenBounds.fitToScreen(bounds);
            break;
        case SIZE_ONLY:
            // Only a BaseDialog gets a new position from its size; any other window keeps its
            // current location with the restored size.
            if (w instanceof BaseDialog) {
                bounds = ((BaseDialog) w).boundsForSize(bounds.getSize());
            }
            break;
        }
        if (w instanceof BaseFrame) {
            BaseFrame f = (BaseFrame) w;
            if (f.isPositionDeferred()) {
                f.applyCascadeLocation(bounds);
            }
            // The flag defaults to false when absent; a maximized frame also gets the restored
            // bounds as its normal bounds, which storeBounds later reads back.
            boolean maximized = node.isMaximized(false);
            f.setBounds(bounds);
            if (maximized) {
                f.setExtendedState(JFrame.MAXIMIZED_BOTH);
                f.setNormalBounds(bounds);
            }
            else {
                f.setBounds(bounds);
            }
        } else {
            w.setBounds(bounds);
        }
    }

    /**
     * memory selects the map or the preferences; create decides whether a missing entry is made.
     * Without create, a missing preferences node or a BackingStoreException while checking yields
     * null, which callers treat as nothing stored.
     */
    private static BoundsStorage getStorage(String key, boolean memory, boolean create) {
        if (memory) {
            MemoryBoundsStorage store = boundsStores.get(key);
            if ((store == null) && create) {
                store = new MemoryBoundsStorage();
                boundsStores.put(key, store);
            }
            return store;
        }
        else {
            PreferencesBoundsStorage store = null;
            Preferences root = rootNode();
            try {
                if (create || root.nodeExists(key)) {
                    store = new PreferencesBoundsStorage(root.node(key));
                }
            }
            catch (BackingStoreException e) {}
            return store;
        }
    }

    private static Preferences rootNode() {
        // The path runs from the user root through the application's preference root path from
        // Dialogs to the windows node, whose children are the window keys.
        return Preferences.userRoot().node(Dialogs.getInstance().getPreferenceRootPath()).node(WINDOWS_NODE);
    }

    /**
     * Getters take a fallback value, which applyBounds fills from the window's current bounds or,
     * for offsets, from a centred position.
     */
    private static interface BoundsStorage {
        int getX(int defaultValue);
        void setX(int x);
        int getY(int defaultValue);
        void setY(int y);
        int getWidth(int defaultValue);
        void setWidth(int width);
        int getHeight(int defaultValue);
        void setHeight(int height);
        int getOffsetX(int defaultValue);
        void setOffsetX(int offset);
        int getOffsetY(int defaultValue);
        void setOffsetY(int offset);
        boolean isMaximized(boolean defaultValue);
        void setMaximized(boolean maximized);
        void flush();
    }

    /**
     * Values live only in these fields for the running process, so flush has nothing to write.
     */
    private static class MemoryBoundsStorage implements BoundsStorage {

        private int x;
        private int y;
        private int width;
        private int height;
        private int offsetX;
        private int offsetY;
        private boolean maximized;

        public int getX(int defaultValue) {
            return x;
        }

        public void setX(int x) {
            this.x = x;
        }

        public int getY(int defaultValue) {
            return y;
        }

        public void setY(int y) {
            this.y = y;
        }

        public int getWidth(int defaultValue) {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight(int defaultValue) {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getOffsetX(int defaultValue) {
            return offsetX;
        }

        public void setOffsetX(int offset) {
            this.offsetX = offset;
        }

        public int getOffsetY(int defaultValue) {
            return offsetY;
        }

        public void setOffsetY(int offset) {
            this.offsetY = offset;
        }

        public boolean isMaximized(boolean defaultValue) {
            return maximized;
        }

        public void setMaximized(boolean maximized) {
            this.maximized = maximized;
        }

        public void flush() {
        }
    }

    /**
     * Each value is one int or boolean entry in the window's own preferences node under the fixed
     * key names above, and a getter returns its default when the entry is absent.
     */
    private static class PreferencesBoundsStorage implements BoundsStorage {
        private Preferences preferences;

        private PreferencesBoundsStorage(Preferences preferences) {
            this.preferences = preferences;
        }

        public int getX(int defaultValue) {
            return preferences.getInt(X_KEY, defaultValue);
        }

        public void setX(int x) {
            preferences.putInt(X_KEY, x);
        }

        public int getY(int defaultValue) {
            return preferences.getInt(Y_KEY, defaultValue);
        }

        public void setY(int y) {
            preferences.putInt(Y_KEY, y);
        }

        public int getWidth(int defaultValue) {
            return preferences.getInt(WIDTH_KEY, defaultValue);
        }

        public void setWidth(int width) {
            preferences.putInt(WIDTH_KEY, width);
        }

        public int getHeight(int defaultValue) {
            return preferences.getInt(HEIGHT_KEY, defaultValue);
        }

        public void setHeight(int height) {
            preferences.putInt(HEIGHT_KEY, height);
        }

        public int getOffsetX(int defaultValue) {
            return preferences.getInt(OFFSET_X_KEY, defaultValue);
        }

        public void setOffsetX(int offset) {
            preferences.putInt(OFFSET_X_KEY, offset);
        }

        public int getOffsetY(int defaultValue) {
            return preferences.getInt(OFFSET_Y_KEY, defaultValue);
        }

        public void setOffsetY(int offset) {
            preferences.putInt(OFFSET_Y_KEY, offset);
        }

        public boolean isMaximized(boolean defaultValue) {
            return preferences.getBoolean(MAXIMIZED_KEY, defaultValue);
        }

        public void setMaximized(boolean maximized) {
            preferences.putBoolean(MAXIMIZED_KEY, maximized);
        }

        public void flush() {
            try {
                preferences.flush();
            }
            catch (BackingStoreException e) {}
        }
    }
}
