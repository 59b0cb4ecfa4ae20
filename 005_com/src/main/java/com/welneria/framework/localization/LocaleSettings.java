/*
 * Stores the user's locale choice in Java user preferences under the application's preference
 * root. System properties can override the stored choice when it is read. Getting and setting both
 * do nothing with preferences when no CommonApplicationServices instance exists.
 */
package com.welneria.framework.localization;

import com.welneria.framework.CommonApplicationServices;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class LocaleSettings {
    public static void reloadLocale() {
        getLocale().reload(true);
    }

    public static LocaleKey getLocale() {
        Preferences preferences = getPreferences();
        // The ejt.forceLocale property wins over the stored value. The stored value is only the
        // default.
        String locale = System.getProperty("ejt.forceLocale",
                preferences != null ? preferences.get("locale", null) : null);
        // With no locale found, or with ejt.forceAutoLocale set to true, the result is
        // AUTO_DETECT, even when a locale was forced.
        if (locale == null || Boolean.getBoolean("ejt.forceAutoLocale")) {
            return LocaleKey.AUTO_DETECT;
        }

        return LocaleKey.fromString(locale);
    }

    public static void setLocale(LocaleKey locale) {
        Preferences preferences = getPreferences();
        // Without services the choice is not saved at all.
        if (preferences != null) {
            preferences.put("locale", locale.getKey());
            try {
                // Flushing writes the change out at once. A failure is printed, not thrown, so
                // callers cannot tell whether the save worked.
                preferences.flush();
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        }
    }

    private static Preferences getPreferences() {
        CommonApplicationServices services = CommonApplicationServices.getInstance();
        if (services != null) {
            return Preferences.userRoot().node(services.getPreferenceRootPath());
        }
        return null;
    }
}
