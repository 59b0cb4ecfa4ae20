package com.welneria.framework.util;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Helpers for java.util.prefs.
 */
public class PreferencesUtil {

    /**
     * Writes the node and its descendants to the backing store. A store that cannot be written is
     * reported on stderr and otherwise ignored: the values stay in memory.
     */
    public static void flush(Preferences preferences) {
        try {
            preferences.flush();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }
}
