// Stand-in for the installer runtime's com.install4j.runtime.installer.platform.macos.MacosUiHelper (not the real product): only the members this project calls.
package com.install4j.runtime.installer.platform.macos;

/**
 * macOS appearance helpers. Without the installer's native macOS library there are no
 * appearance notifications; the dark mode choice goes to the JVM's macOS appearance property.
 */
public class MacosUiHelper {

    private MacosUiHelper() {
    }

    /**
     * Would prepare the native side to show an error dialog from outside the event dispatch
     * thread; plain Swing dialogs need no preparation.
     */
    public static void prepareNonEdtError() {
    }

    /**
     * Registers a listener for changes of the system appearance. No native notifications are
     * available here, so it is never called.
     */
    public static void addThemeChangedListener(Runnable listener) {
    }

    /**
     * Selects the dark or light window appearance; it applies to windows created afterwards.
     */
    public static void setDarkMode(boolean dark) {
        System.setProperty("apple.awt.application.appearance", dark ? "NSAppearanceNameDarkAqua" : "NSAppearanceNameAqua");
    }
}
