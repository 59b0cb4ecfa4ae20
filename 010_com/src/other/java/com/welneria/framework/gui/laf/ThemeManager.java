/*
 * Chooses and installs the look and feel for the application and keeps it in step with the desktop
 * theme. `installTheme` is the startup entry point. It resolves the mode and installs the look and
 * feel through `applyMode`, registers listeners for OS theme changes, and binds global keystrokes.
 * Each install follows a fixed order: `registerDefaults` runs before `UIManager.setLookAndFeel`,
 * and `configureUiDefaults` runs afterwards to apply zoom, fonts and component defaults.
 * `switchTheme` repeats the install at runtime and refreshes open windows between the
 * `ComponentConfigurer` hooks. The static fields `savedDefaultFont` and `debugOverlay` carry state
 * across switches.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.FontPreferences;
import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.DevTools;
import com.welneria.framework.gui.ComponentConfigurer;
import com.welneria.framework.gui.search.StyledCellRenderer;
import com.welneria.framework.j.JavaVersions;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.extras.FlatInspector;
import com.formdev.flatlaf.extras.FlatUIDefaultsInspector;
import com.formdev.flatlaf.jideoss.FlatJideOssDefaultsAddon;
import com.formdev.flatlaf.util.UIScale;
import com.install4j.api.UiUtil;
import com.install4j.api.Util;
import com.install4j.runtime.installer.platform.macos.MacosUiHelper;
import com.jidesoft.grid.ContextSensitiveCellRenderer;
import com.jidesoft.plaf.LookAndFeelFactory;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.text.StyleContext;

import net.miginfocom.layout.PlatformDefaults;

/**
 * Manages the theming of the UI, including dark mode and other themes.
 */
public class ThemeManager {

    /**
     * Removes the JIDE default customizer for FlatLaf whenever the look and feel changes
     */
    static {
        // Registered once, when the class initializes. It fires on every later
        // `UIManager.setLookAndFeel`, so the JIDE customizer stays removed after any switch.
        UIManager.addPropertyChangeListener(e -> {
            if (e.getPropertyName().equals("lookAndFeel")) {
                LookAndFeelFactory.unregisterDefaultCustomizer(FlatLaf.class.getName());
            }
        });
    }

    /**
     * Each flag is true only when its system property equals "true", ignoring case.
     */
    public static final boolean DEV_MODE = Boolean.getBoolean("ejt.devMode");
    public static final boolean INTEGRATION_TEST_DARK = Boolean.getBoolean("ejt.integrationTestDark");

    private static final int DEFAULT_WIDTH = 960;

    /**
     * These keystrokes are matched by `bindKey` on key release. The theme toggle is bound in every
     * mode; the other four are bound only in dev mode.
     */
    private static final KeyStroke FOCUS_INSPECTOR_KEY = KeyStroke.getKeyStroke("ctrl shift alt F");
    private static final KeyStroke UI_PRINT_KEY = KeyStroke.getKeyStroke("ctrl shift alt P");
    public static final KeyStroke THEME_TOGGLE_KEY = KeyStroke.getKeyStroke("ctrl shift alt M");
    public static final KeyStroke ZOOM_TOGGLE_KEY = KeyStroke.getKeyStroke("ctrl shift alt Z");
    public static final KeyStroke DEBUG_OVERLAY_KEY = KeyStroke.getKeyStroke("ctrl shift alt B");

    /**
     * Returns whether the current look and feel is a dark FlatLaf theme.
     */
    public static boolean isDark2() {
        LookAndFeel laf = UIManager.getLookAndFeel();
        // Any look and feel that is not FlatLaf counts as light.
        return laf instanceof FlatLaf && ((FlatLaf)laf).isDark();
    }

    /**
     * Resolves the theme mode auto detection logic and returns the effective theme mode
     */
    public static ThemeMode resolveMode(ThemeMode mode) {
        // Forced macOS themes are never assumed here. AUTO becomes DARK or LIGHT from the desktop
        // setting, and other modes are returned unchanged.
        return resolveModeOverride(mode, false);
    }

    /**
     * Configures the UI defaults and installs the look and feel at startup time.
     * Event listeners for theme changes are set up.
     */
    public static void installTheme(ThemeSettings settings, boolean forceMacosThemes) {
        // When `forceMacosThemes` is set, the saved mode is ignored and the integration test flag
        // alone picks DARK or LIGHT.
        applyMode(resolveModeOverride(settings.getMode(), forceMacosThemes), settings);

        // On macOS, the filechooser dialog is switched to the Swing based one if requested
        if (Util.isMacOS() && forceMacosThemes) {
            UIManager.put("FileChooserUI", "javax.swing.plaf.metal.MetalFileChooserUI");
        }

        // Make sure theme changes in the OS are reflected in the app
        if (Util.isMacOS()) {
            // Each listener keeps the settings object and re-reads its mode on every OS change.
            // Platforms other than macOS and Windows 10 or later with the needed Java support get
            // no listener.
            MacosUiHelper.addThemeChangedListener(() -> onAutoThemeChanged(settings));
        } else if (Util.isAtLeastWindows10() && JavaVersions.SUPPORTS_WINDOWS_THEME_EVENTS) {
            Toolkit.getDefaultToolkit().addPropertyChangeListener("win.lightTheme.on", ev -> onAutoThemeChanged(settings));
        }

        // Compute the size of a label once, early
        JLabel dummy = new JLabel("Dummy");
        dummy.getPreferredSize();

        if (DEV_MODE) {
            FlatInspector.install( "ctrl shift alt X" );
            FlatUIDefaultsInspector.install( "ctrl shift alt Y" );
        }

        // Debugging keys, only in dev mode
        if (DEV_MODE) {
            bindKey(FOCUS_INSPECTOR_KEY, () -> GuiUtils.enableConsoleLogging("java.awt.focus.KeyboardFocusManager"));
            bindKey(UI_PRINT_KEY, DevTools::printUi);
            bindKey(DEBUG_OVERLAY_KEY, ThemeManager::toggleDebugOverlay);

            // Toggles between two zoom levels: any percent above 100 goes to 100, otherwise to
            // 150. So 100 becomes 150, and 125 or 150 becomes 100. The current dark state is kept.
            bindKey(ZOOM_TOGGLE_KEY, () -> {
                settings.setScalePercent(settings.getScalePercent() > 100 ? 100 : 150);
                switchTheme(ThemeManager.isDark2(), settings);
            });
        }
        // Flips the theme without calling `setMode`, so the stored mode stays as it was.
        bindKey(THEME_TOGGLE_KEY, () -> switchTheme(!ThemeManager.isDark2(), settings));
    }

    /**
     * Non-null exactly while the overlay is shown; each toggle either creates it or disposes it
     * and clears the field.
     */
    private static JWindow debugOverlay = null;
    private static void toggleDebugOverlay() {
        if (debugOverlay == null) {
            debugOverlay = new JWindow();
            // The background follows the theme at creation time and is not updated by a later
            // theme switch.
            ComponentConfigurer.configure(debugOverlay, w ->
                    w.getContentPane().setBackground(FlatLaf.isLafDark() ? Color.decode("#303030") : Color.decode("#FCFCFC")));
            // Starts from the full bounds of the screen device, then moves the left edge to width
            // minus 1400 and sets the size to 1600 by 1000. On a 1920-wide screen, x is 520.
            Rectangle bounds = debugOverlay.getGraphicsConfiguration().getDevice().getDefaultConfiguration().getBounds();
            bounds.x = bounds.width - 1400;
            bounds.width = 1600;
            bounds.height = 1000;
            debugOverlay.setBounds(bounds);
            debugOverlay.setVisible(true);
            // Raises visible JFrames so they sit in front of the overlay.
            Arrays.stream(Window.getWindows()).forEach(w -> {
                if (w.isVisible() && w instanceof JFrame)
                    w.toFront();
            });
        } else {
            debugOverlay.setVisible(false);
            debugOverlay.dispose();
            debugOverlay = null;
        }
    }

    private static void bindKey(KeyStroke key, Runnable action) {
        // Each call adds another global listener for key events. The action runs on release when
        // the key code matches and the Ctrl, Shift, Alt and Meta bits of the event equal those of
        // the keystroke. The masks are distinct single bits, so adding them gives the same result
        // as or-ing them.
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            if (event.getID() == KeyEvent.KEY_RELEASED
                    && ((KeyEvent) event).getKeyCode() == key.getKeyCode()
                    && (((KeyEvent) event).getModifiersEx() & KeyEvent.CTRL_DOWN_MASK + KeyEvent.SHIFT_DOWN_MASK + KeyEvent.ALT_DOWN_MASK + KeyEvent.META_DOWN_MASK) ==
                    (key.getModifiers() & KeyEvent.CTRL_DOWN_MASK + KeyEvent.SHIFT_DOWN_MASK + KeyEvent.ALT_DOWN_MASK + KeyEvent.META_DOWN_MASK)) {
                action.run();
            }
        }, AWTEvent.KEY_EVENT_MASK);
    }

    /**
     * Handle change in theme made by the user in the OS
     */
    private static void onAutoThemeChanged(ThemeSettings settings) {
        // Only the AUTO mode follows the OS. The switch is queued onto the AWT event thread with
        // the new desktop state.
        if (settings.getMode() == ThemeMode.AUTO) {
            EventQueue.invokeLater(() -> switchTheme(UiUtil.isDarkDesktop(), settings));
        }
    }

    /**
     * Applies the theme mode setting, and installs it as the new UI if applicable
     * @param mode the theme mode to apply
     */
    private static void applyMode(ThemeMode mode, ThemeSettings settings) {
        if (Util.isMacOS()) {
            // Sets the macOS dark flag to true only for DARK. Any other mode passes false.
            MacosUiHelper.setDarkMode(mode == ThemeMode.DARK);
        }

        // If there is a look and feel class, install and activate it
        String lafClass = mode.getLookAndFeelClassName(settings);
        // When the mode yields no class name, only the macOS flag above changes.
        if (lafClass != null)
            installLookAndFeel(lafClass, settings);
    }

    private static ThemeMode resolveModeOverride(ThemeMode mode, boolean forceMacosThemes) {
        // For example, with force off, AUTO on a dark desktop resolves to DARK. With force on and
        // the test flag off, DARK resolves to LIGHT.
        if (forceMacosThemes) {
            return INTEGRATION_TEST_DARK ? ThemeMode.DARK : ThemeMode.LIGHT;
        } else {
            if (mode == ThemeMode.AUTO) {
                if (UiUtil.isDarkDesktop())
                    return ThemeMode.DARK;
                return ThemeMode.LIGHT;
            } else {
                return mode;
            }
        }
    }

    /**
     * Installs the specified look and feel and configures its defaults
     */
    private static void installLookAndFeel(String lafClass, ThemeSettings settings) {
        LookAndFeel laf;
        try {
            // Instantiates the class through its no-argument constructor. Every reflective or
            // unsupported look-and-feel failure is rethrown as an unchecked RuntimeException.
            laf = (LookAndFeel)Class.forName(lafClass).getDeclaredConstructor().newInstance();
            // Registers defaults before the look and feel is set, so FlatLaf sees the custom
            // defaults source, the restored font and the preferred family when it initializes. The
            // tweaks in `configureUiDefaults` need the installed defaults, so they run after.
            registerDefaults();
            UIManager.setLookAndFeel(laf);
            configureUiDefaults(settings);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException | ClassNotFoundException | UnsupportedLookAndFeelException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Holds the "defaultFont" that was in place before the first custom font replaced it.
     * `registerDefaults` puts it back before each install; `UIManager.put` values survive
     * look-and-feel changes, so without this a custom font would stay after switching back to
     * DEFAULT_FONT.
     */
    private static Font savedDefaultFont = null;

    private static void registerDefaults() {
        FlatLaf.registerCustomDefaultsSource("com/welneria/framework/gui/flatlaf");
        if (savedDefaultFont != null)
            UIManager.put("defaultFont", savedDefaultFont);
        String preferredFontFamily = FontPreferences.getPreferredFontFamily();
        if (preferredFontFamily != null)
            FlatLaf.setPreferredFontFamily(preferredFontFamily);
    }

    private static int computeScalePercent(ThemeSettings settings) {
        // DEFAULT_FONT uses the stored percent. CUSTOM_FONT derives it from FlatLaf's scale factor
        // for the chosen font and truncates; a factor of 1.25 gives 125. A new ScaleType constant
        // needs its own case here.
        return switch(settings.getScaleType()) {
            case ScaleType.DEFAULT_FONT -> settings.getScalePercent();
            case ScaleType.CUSTOM_FONT -> (int) (UIScale.computeFontScaleFactor(
                    new Font(settings.getFontFamily(), Font.PLAIN, settings.getFontSize())) * 100f);
        };
    }

    /**
     * Customizes the UI defaults, which will become effective when the ui delegates of
     * components are updated.
     */
    private static void configureUiDefaults(ThemeSettings settings) {
        // A percent of 150 becomes a zoom of 1.5. `FontPreferences` then receives the resulting
        // user scale factor.
        UIScale.setZoomFactor(ThemeManager.computeScalePercent(settings) / 100f);
        FontPreferences.setScaleFactor(UIScale.getUserScaleFactor());
        // The JIDE default customizer for FlatLaf is removed before the JIDE extension is
        // installed. The FlatLaf add-on customizer is then applied directly to the look-and-feel
        // defaults.
        LookAndFeelFactory.unregisterDefaultCustomizer(FlatLaf.class.getName());
        LookAndFeelFactory.installJideExtension();
        new FlatJideOssDefaultsAddon.FlatJideUIDefaultsCustomizer()
                .customize(UIManager.getLookAndFeelDefaults());
        
        UIManager.put("TitlePane.unifiedBackground", true);
        UIManager.getDefaults().remove("Tree.selectionBorderColor");
        // Light themes get a fixed gray of 160,160,160. Dark themes put back the look and feel's
        // own value, replacing any gray left from an earlier light theme.
        UIManager.put("Label.disabledForeground", !isDark2() ? new Color(160, 160, 160) : UIManager.getLookAndFeelDefaults()
                .getColor("Label.disabledForeground"));
        if (Util.isLinux()) {
            JFrame.setDefaultLookAndFeelDecorated(true);
            JDialog.setDefaultLookAndFeelDecorated(true);
        }

        UIManager.put("Tree.editorBorder", BorderFactory.createLineBorder(GuiUtils.getUiColor("Component.focusedBorderColor")));
        UIManager.put("Tree.rowHeight", 18);
        UIManager.put("Tree.leafIcon", Icons.TREE_LEAF);
        UIManager.put("Tree.openIcon", Icons.TREE_OPEN);
        UIManager.put("Tree.closedIcon", Icons.TREE_CLOSED);
        UIManager.put("Table.rowHeight", 17);

        UIManager.put("Table.showHorizontalLines", true);
        UIManager.put("Table.showVerticalLines", true);

        UIManager.put("TabbedPane.tabInsets", new InsetsUIResource(GuiUtils.scaleInt(2), GuiUtils.scaleInt(9), GuiUtils.scaleInt(2), GuiUtils.scaleInt(9)));

        // Replace the shared no-focus borders of the cell renderers
        new ContextSensitiveCellRenderer() {
            {
                // These anonymous renderers exist only for their initializer blocks, which assign
                // the shared `noFocusBorder` field. The instances are discarded. The insets are
                // read from the look and feel that was just installed.
                noFocusBorder = new EmptyBorder(UIManager.getInsets("Table.cellMargins"));
            }
        };
        new StyledCellRenderer() {
            {
                noFocusBorder = new EmptyBorder(UIManager.getBorder("List.focusCellHighlightBorder").getBorderInsets(null));
            }
        };
        // Maps JIDE UI class keys to the Flat delegates, which take effect when components next
        // update their UI.
        UIManager.put("CellStyleTableHeaderUI", FlatCellStyleTableHeaderUI.class.getName());
        UIManager.put("SortableTableHeaderUI", FlatSortableTableHeaderUI.class.getName());
        UIManager.put("ExComboBoxUI", FlatExComboBoxUI.class.getName());

        if (settings.getScaleType() == ScaleType.CUSTOM_FONT) {
            Font font = StyleContext.getDefaultStyleContext().getFont(settings.getFontFamily(), Font.PLAIN, settings.getFontSize());
            // Saves the original font only the first time, so repeated custom fonts never
            // overwrite it.
            if (savedDefaultFont == null) {
                savedDefaultFont = UIManager.getFont("defaultFont");
            }
            UIManager.put("defaultFont", font);
        }

        // MigLayout gaps are scaled by the same user factor as the fonts and widgets.
        float zoom = UIScale.getUserScaleFactor();
        PlatformDefaults.setHorizontalScaleFactor(zoom);
        PlatformDefaults.setVerticalScaleFactor(zoom);
    }

    /**
     * Switches between the light and dark theme and updates the component trees of all windows
     * that are not BaseDialog or BaseFrame instances.
     */
    public static void switchTheme(boolean dark, ThemeSettings settings) {
        // Takes the four option pane icons before the switch. `Collectors.toMap` rejects null
        // values, so all four icons must be defined at this point.
        final Map<String, Icon> iconsSnapshot =
                Stream.of("error", "information", "question", "warning")
                .map(name -> "OptionPane." + name + "Icon")
                .collect(Collectors.toMap(key -> key, UIManager::getIcon));

        // `beforeThemeChange` and `afterThemeChange` bracket the whole switch, including the
        // window updates.
        ComponentConfigurer.beforeThemeChange();
        ThemeManager.applyMode(dark ? ThemeMode.DARK : ThemeMode.LIGHT, settings);

        LookAndFeelFactory.installJideExtension(); //Initialize additional defaults
        GuiUtils.configureUiDefaults();

        for (Window window : Window.getWindows()) {
            if (!(window instanceof BaseDialog) && !(window instanceof BaseFrame))
                SwingUtilities.updateComponentTreeUI(window);
        }

        // On macOS, restore the option pane icons from before the switch
        if (Util.isMacOS())
            iconsSnapshot.forEach(UIManager::put);

        ComponentConfigurer.afterThemeChange();
    }

    /**
     * Updates the component tree of the window to the new theme.
     */
    public static void updateWindowTree(Window window) {
        SwingUtilities.updateComponentTreeUI(window);
    }
}
