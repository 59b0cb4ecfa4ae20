/*
 * Saves and restores a window's size, position and maximized state under a string key. The state
 * lives either in Java Preferences, under the app name and a windows node, or in an in-memory map
 * for saves made with apiCall set. LayoutMode chooses how position is kept: absolute coordinates,
 * an offset from the owner window, or size only. A static flag can switch both saving and
 * restoring off, and failures are printed rather than thrown.
 */
package com.welneria.framework.gui;

import com.welneria.framework.AppFramework;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class WindowBoundsStore {
	private static final String WINDOWS_NODE = "windows";
	private static final String WIDTH_KEY = "width";
	private static final String HEIGHT_KEY = "height";
	private static final String X_KEY = "x";
	private static final String Y_KEY = "y";
	private static final String OFFSET_X_KEY = "offsetx";
	private static final String OFFSET_Y_KEY = "offsety";
	private static final String MAXIMIZED_KEY = "maximized";

	/**
	 * When false, save and restore return without touching either store.
	 */
	private static boolean enabled = true;
	/**
	 * Maps each namespace to its in-memory entry; entries are added only by saves with apiCall
	 * true and are never removed.
	 */
	private static Map boundsCache = new HashMap();

	public static void setEnabled(boolean enabled) {
		WindowBoundsStore.enabled = enabled;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	/**
	 * Removes the whole windows preferences node; failures are swallowed, and in-memory entries
	 * stay.
	 */
	public static void clearStored() {
		try {
			Preferences pref = getPreferences();
			pref.removeNode();
			pref.flush();
		} catch (Throwable ex) {
		}
	}

	public static void restoreOrSave(Window window, boolean showing,
			String key, LayoutMode mode) {
		// Acts only when visibility is about to change: showing a hidden window restores it, and
		// hiding a visible one saves it to preferences.
		if (key != null && window.isVisible() != showing) {
			if (showing) {
				restore(window, key, mode);
			} else {
				save(window, key, mode, false);
			}
		}
	}

	public static void save(Window window, String namespace, LayoutMode mode,
			boolean apiCall) {
		if (!enabled) {
			return;
		}

		try {
			doSave(window, namespace, mode, apiCall);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	private static void doSave(Window window, String namespace, LayoutMode mode,
			boolean apiCall) {
		WindowState prefItem = getStore(namespace, apiCall, true);

		Rectangle rect;
		// For an AppFrame, the maximized flag and the frame's getNormalBounds value are stored in
		// place of getBounds.
		if (window instanceof AppFrame) {
			AppFrame frame = (AppFrame) window;
			prefItem.setMaximized(frame.getExtendedState() == Frame.MAXIMIZED_BOTH);
			rect = frame.getNormalBounds();
		} else {
			rect = window.getBounds();
		}

		if (rect != null) {
			prefItem.setWidth(rect.width);
			prefItem.setHeight(rect.height);

			switch (mode) {
				case ABSOLUTE:
					prefItem.setX(rect.x);
					prefItem.setY(rect.y);
					break;
				// Offsets are stored only while the owner is visible; otherwise only the size is
				// written, as in the other modes.
				case OFFSET:
					Window parent = window.getOwner();
					if (parent != null && parent.isVisible()) {
						prefItem.setOffsetX(rect.x - parent.getX());
						prefItem.setOffsetY(rect.y - parent.getY());
					}
					break;
				default:
					break;
			}
		}

		prefItem.flush();
	}

	public static void restore(Window window, String namespace,
			LayoutMode mode) {
		if (!enabled) {
			return;
		}
		if (window instanceof AppFrame) {
			if (((AppFrame) window).isLocked()) {
				return;
			}
		}
		try {
			doRestore(window, namespace, mode);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	private static void doRestore(Window window, String namespace,
			LayoutMode mode) {
		WindowState prefItem;
		// An in-memory entry, when one exists, takes precedence over the preferences entry.
		prefItem = getStore(namespace, true, false);
		if (prefItem == null) {
			prefItem = getStore(namespace, false, false);
		}
		if (prefItem == null) {
			return;
		}

		Rectangle bounds = window.getBounds();
		bounds.width = prefItem.getWidth(bounds.width);
		bounds.height = prefItem.getHeight(bounds.height);
		Window parent = window.getOwner();
		switch (mode) {
			case ABSOLUTE:
				bounds.x = prefItem.getX(bounds.x);
				bounds.y = prefItem.getY(bounds.y);
				SwingUtils.keepOnScreen(bounds);
				break;
			// The offset getters receive the offset that would center the window on its owner: an
			// owner 800 wide at x 100 with a window 400 wide passes 200, and adding the owner's x
			// gives 300 from that value.
			case OFFSET:
				if (parent != null && parent.isVisible()) {
					// position is given by the offset within this window or dialog
					// relative to the parent frame
					bounds.x = prefItem.getOffsetX(
							(parent.getWidth() - bounds.width) / 2)
							+ parent.getX();
					bounds.y = prefItem
							.getOffsetY(
									(parent.getHeight() - bounds.height) / 2)
							+ parent.getY();
				}
				SwingUtils.keepOnScreen(bounds);
				break;
			case SIZE_ONLY:
				// Only AppDialog windows are recentered here; any other window keeps its current
				// position.
				if (window instanceof AppDialog) {
					bounds = ((AppDialog) window).computeCenteredBounds(bounds.getSize());
				}
				break;
			default:
				break;
		}

		if (window instanceof AppFrame) {
			AppFrame frame = (AppFrame) window;
			// cascadeBounds runs on the bounds before they are applied and before the maximized
			// state is set.
			if (frame.isDeferredPlacement()) {
				frame.cascadeBounds(bounds);
			}

			boolean maximized = prefItem.isMaximized(false);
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

	private static WindowState getStore(String namespace, boolean apiCall,
			boolean create) {
		WindowState prefItem;
		if (apiCall) {
			// Entries for apiCall saves live in boundsCache and are created on demand only when
			// create is true.
			prefItem = (MemoryWindowState) boundsCache.get(namespace);
			if (prefItem == null && create) {
				prefItem = new MemoryWindowState();
				boundsCache.put(namespace, prefItem);
			}
		} else {
			Preferences pref = getPreferences();
			try {
				// Without create, a missing preferences node yields null instead of an empty
				// entry, and a backing-store failure also yields null.
				if (create || pref.nodeExists(namespace)) {
					prefItem = new PreferencesWindowState(pref.node(namespace));
				} else {
					prefItem = null;
				}
			} catch (BackingStoreException ex) {
				prefItem = null;
			}
		}
		return prefItem;
	}

	private static Preferences getPreferences() {
		// The path runs from the user preferences root to the app name and then to the windows
		// node.
		return Preferences.userRoot().node(AppFramework.getInstance().getAppName())
				.node(WINDOWS_NODE);
	}
}
