/*
 * Installs and switches the application's FlatLaf theme and scaling. applyTheme resolves the
 * selected ThemeType to LIGHT or DARK, installs the matching look and feel, hooks macOS or Windows
 * system theme changes for AUTO, and binds global key shortcuts, with extra ones in dev mode. Each
 * install runs registerDefaults, UIManager.setLookAndFeel and applyDefaults, which sets zoom, JIDE
 * extensions, fonts and many UI defaults. refreshTheme reinstalls LIGHT or DARK at runtime and
 * updates open windows; customBaseFont and boundsPreviewWindow are static state shared across
 * these calls.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.InterFontSupport;
import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.MainWindows;
import com.welneria.framework.gui.ModalSupport;
import com.welneria.framework.gui.DevTools;
import com.welneria.framework.gui.PopupMenuHelper;
import com.welneria.framework.gui.renderer.ContextSensitiveListRenderer;
import com.welneria.framework.common.PlatformFlags;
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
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

public class ThemeManager {
    static {
        // On every look-and-feel change the default customizer for FlatLaf is removed from JIDE's
        // LookAndFeelFactory, as applyDefaults also does before installJideExtension.
        UIManager.addPropertyChangeListener(evt -> {
            if (evt.getPropertyName().equals("lookAndFeel")) {
                LookAndFeelFactory.unregisterDefaultCustomizer(FlatLaf.class.getName());
            }
        });
    }

    /**
     * Both flags come from system properties and are false unless the property is set to true.
     */
    public static final boolean devMode = Boolean.getBoolean("ejt.devMode");

    public static final boolean integrationTestDark = Boolean.getBoolean("ejt.integrationTestDark");

    private static final int PREVIEW_WIDTH = 960;

    private final static KeyStroke FOCUS_DEBUG_KEY = KeyStroke.getKeyStroke("ctrl shift alt F");
    private final static KeyStroke DEV_TOOL_KEY = KeyStroke.getKeyStroke("ctrl shift alt P");
    public final static KeyStroke THEME_TOGGLE_KEY = KeyStroke.getKeyStroke("ctrl shift alt M");
    public final static KeyStroke ZOOM_KEY = KeyStroke.getKeyStroke("ctrl shift alt Z");
    public final static KeyStroke BOUNDS_PREVIEW_KEY = KeyStroke.getKeyStroke("ctrl shift alt B");

    /**
     * Null while no preview is shown; toggleBoundsPreview creates and disposes it.
     */
    private static JWindow boundsPreviewWindow = null;

    /**
     * Original defaultFont, saved once by applyDefaults and put back by registerDefaults before
     * each install.
     */
    private static Font customBaseFont;

    public static boolean isDark2() {
        LookAndFeel laf = UIManager.getLookAndFeel();
        // True only when the current look and feel is a FlatLaf that reports itself dark; any
        // other look and feel counts as light.
        return laf instanceof FlatLaf flatLaf && flatLaf.isDark();
    }

    public static ThemeType resolveType(ThemeType themeType) {
        return resolveThemeType(themeType, false);
    }

    public static void applyTheme(ScaleSettings scaleSettings, boolean useMetalFileChooser) {
        // useMetalFileChooser is passed as the second argument, so a true value ignores the
        // selected theme and picks by integrationTestDark.
        applyLafType(resolveThemeType(scaleSettings.getThemeType(), useMetalFileChooser), scaleSettings);
        if (Util.isMacOS() && useMetalFileChooser) {
            UIManager.put("FileChooserUI", "javax.swing.plaf.metal.MetalFileChooserUI");
        }

        // The system theme listeners only call watchSystemTheme; on Windows they need Windows 10
        // or later and PlatformFlags.windowsThemeTracking.
        if (Util.isMacOS()) {
            MacosUiHelper.addThemeChangedListener(() -> watchSystemTheme(scaleSettings));
        } else if (Util.isAtLeastWindows10() && PlatformFlags.windowsThemeTracking) {
            Toolkit.getDefaultToolkit().addPropertyChangeListener("win.lightTheme.on", evt -> watchSystemTheme(scaleSettings));
        }
        new JLabel("Dummy").getPreferredSize();
        if (devMode) {
            FlatInspector.install("ctrl shift alt X");
            FlatUIDefaultsInspector.install("ctrl shift alt Y");
            bindKey(FOCUS_DEBUG_KEY, () -> ModalSupport.enableLogging("java.awt.focus.KeyboardFocusManager"));
            bindKey(DEV_TOOL_KEY, DevTools::show);
            bindKey(BOUNDS_PREVIEW_KEY, ThemeManager::toggleBoundsPreview);
            bindKey(ZOOM_KEY, () -> {
                // Toggles between 100 and 150 percent: a value above 100, such as 125, goes to
                // 100, and 100 or less goes to 150; the current darkness is then reapplied.
                scaleSettings.setZoomPercent(scaleSettings.getZoomPercent() > 100 ? 100 : 150);
                refreshTheme(isDark2(), scaleSettings);
            });
        }
        // Bound in every mode, not only dev mode; flips between the dark and light theme.
        bindKey(THEME_TOGGLE_KEY, () -> refreshTheme(!isDark2(), scaleSettings));
    }

    private static void toggleBoundsPreview() {
        if (boundsPreviewWindow == null) {
            boundsPreviewWindow = new JWindow();
            PopupMenuHelper.onLafChange(boundsPreviewWindow, window -> window.getContentPane().setBackground(FlatLaf.isLafDark() ? Color.decode("#303030") : Color.decode("#FCFCFC")));
            // On a 2560-pixel-wide default screen this gives x = 2560 - 960 - 440 = 1160, width =
            // 960 + 640 = 1600 and height 1000, while y stays the screen's own.
            Rectangle bounds = boundsPreviewWindow.getGraphicsConfiguration().getDevice().getDefaultConfiguration().getBounds();
            bounds.x = bounds.width - PREVIEW_WIDTH - 440;
            bounds.width = PREVIEW_WIDTH + (2 * 320);
            bounds.height = 1000;
            boundsPreviewWindow.setBounds(bounds);
            boundsPreviewWindow.setVisible(true);
            // Visible frames are raised afterwards, so the preview ends up behind them.
            Arrays.stream(Window.getWindows()).forEach(window -> {
                if (window.isVisible() && window instanceof JFrame) {
                    window.toFront();
                }
            });
        } else {
            boundsPreviewWindow.setVisible(false);
            boundsPreviewWindow.dispose();
            boundsPreviewWindow = null;
        }
    }

    private static void bindKey(KeyStroke keyStroke, Runnable runnable) {
        // Adds an application-wide listener for key events; it fires on key release when the key
        // code matches and each of shift, ctrl, meta and alt is held exactly as in the keystroke,
        // so an extra modifier prevents the action.
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            if (event.getID() == KeyEvent.KEY_RELEASED
                && ((KeyEvent) event).getKeyCode() == keyStroke.getKeyCode()
                && (((KeyEvent) event).getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) == (keyStroke.getModifiers() & KeyEvent.SHIFT_DOWN_MASK)
                && (((KeyEvent) event).getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) == (keyStroke.getModifiers() & KeyEvent.CTRL_DOWN_MASK)
                && (((KeyEvent) event).getModifiersEx() & KeyEvent.META_DOWN_MASK) == (keyStroke.getModifiers() & KeyEvent.META_DOWN_MASK)
                && (((KeyEvent) event).getModifiersEx() & KeyEvent.ALT_DOWN_MASK) == (keyStroke.getModifiers() & KeyEvent.ALT_DOWN_MASK)) {
                runnable.run();
            }
        }, AWTEvent.KEY_EVENT_MASK);
    }

    private static void watchSystemTheme(ScaleSettings scaleSettings) {
        if (scaleSettings.getThemeType() == ThemeType.AUTO) {
            // Acts only while the stored type is AUTO; invokeLater moves the refresh onto the
            // event dispatch thread, where Swing state must change, and the desktop's current
            // darkness picks the theme.
            EventQueue.invokeLater(() -> refreshTheme(UiUtil.isDarkDesktop(), scaleSettings));
        }
    }

    private static void applyLafType(ThemeType themeType, ScaleSettings scaleSettings) {
        if (Util.isMacOS()) {
            // The macOS dark mode flag is set from whether the type is DARK.
            MacosUiHelper.setDarkMode(themeType == ThemeType.DARK);
        }
        String lafClass = themeType.getClassName(scaleSettings);
        // AUTO has no class name, so passing it here changes nothing beyond the macOS setting.
        if (lafClass != null) {
            installLaf(lafClass, scaleSettings);
        }
    }

    private static ThemeType resolveThemeType(ThemeType selectedLafType, boolean addDebugHandlers) {
        ThemeType themeType;
        // The flag forces a fixed theme: DARK if integrationTestDark is set, else LIGHT, whatever
        // was selected.
        if (addDebugHandlers) {
            themeType = integrationTestDark? ThemeType.DARK: ThemeType.LIGHT;
        } else if (selectedLafType == ThemeType.AUTO) {
            // AUTO follows the desktop at the moment of the call.
            if (UiUtil.isDarkDesktop()) {
                themeType = ThemeType.DARK;
            } else {
                themeType = ThemeType.LIGHT;
            }
        } else {
            themeType = selectedLafType;
        }
        return themeType;
    }

    private static void installLaf(String className, ScaleSettings scaleSettings) {
        try {
            // Defaults are registered before setLookAndFeel so the custom defaults source, base
            // font and preferred family are in place when it initializes, and applyDefaults runs
            // after it; reflection failures are rethrown as RuntimeException.
            LookAndFeel laf = (LookAndFeel) Class.forName(className).getDeclaredConstructor().newInstance();
            registerDefaults();
            UIManager.setLookAndFeel(laf);
            applyDefaults(scaleSettings);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException | ClassNotFoundException | UnsupportedLookAndFeelException e) {
            throw new RuntimeException(e);
        }
    }

    private static void registerDefaults() {
        FlatLaf.registerCustomDefaultsSource("com/welneria/framework/gui/flatlaf");
        // Puts the saved original font back, so a later DEFAULT_FONT install does not keep an
        // earlier custom font.
        if (customBaseFont != null) {
            UIManager.put("defaultFont", customBaseFont);
        }

        var preferredFontFamily = InterFontSupport.preferredFontFamily();
        if (preferredFontFamily != null) {
            FlatLaf.setPreferredFontFamily(preferredFontFamily);
        }
    }

    private static int computeZoomPercent(ScaleSettings scaleSettings) {
        var scaleType = scaleSettings.getScaleType();
        // DEFAULT_FONT returns the stored percent; CUSTOM_FONT multiplies the font scale factor by
        // 100 and truncates, so a factor of 1.249 gives 124.
        return (
            switch (scaleType) {
                case DEFAULT_FONT -> scaleSettings.getZoomPercent();
                case CUSTOM_FONT ->
                    (int) (UIScale.computeFontScaleFactor(new Font(scaleSettings.getFontName(), Font.PLAIN, scaleSettings.getFontSize())) * 100);
            }
        );
    }

    private static void applyDefaults(ScaleSettings scaleSettings) {
        // A result of 150 sets a zoom factor of 1.5.
        UIScale.setZoomFactor( computeZoomPercent(scaleSettings) / 100F);
        // The JIDE customizer for FlatLaf is removed before installJideExtension, and FlatLaf's
        // JIDE defaults customizer is then applied straight to the look-and-feel defaults.
        LookAndFeelFactory.unregisterDefaultCustomizer(FlatLaf.class.getName());
        LookAndFeelFactory.installJideExtension();
        new FlatJideOssDefaultsAddon.FlatJideUIDefaultsCustomizer().customize(UIManager.getLookAndFeelDefaults());
        UIManager.put("TitlePane.unifiedBackground", true);
        UIManager.getDefaults().remove("Tree.selectionBorderColor");
        // Dark themes keep the look and feel's disabled label color; light themes get a fixed gray
        // of RGB 160, 160, 160.
        UIManager.put("Label.disabledForeground",
            isDark2()
                ? UIManager.getLookAndFeelDefaults().getColor("Label.disabledForeground")
                : new Color(160, 160, 160));
        if (Util.isLinux()) {
            // On Linux, new frames and dialogs take their title bars from the look and feel.
            JFrame.setDefaultLookAndFeelDecorated(true);
            JDialog.setDefaultLookAndFeelDecorated(true);
        }
        UIManager.put("Tree.editorBorder", BorderFactory.createLineBorder(ModalSupport.getColor("Component.focusedBorderColor")));
        UIManager.put("Tree.rowHeight", 18);
        UIManager.put("Tree.leafIcon", Icons.TREE_LEAF);
        UIManager.put("Tree.openIcon", Icons.TREE_OPEN);
        UIManager.put("Tree.closedIcon", Icons.TREE_CLOSED);
        UIManager.put("Table.rowHeight", 17);
        UIManager.put("Table.showHorizontalLines", true);
        UIManager.put("Table.showVerticalLines", true);
        UIManager.put("TabbedPane.tabInsets", new InsetsUIResource(ModalSupport.scale(2), ModalSupport.scale(9), ModalSupport.scale(2), ModalSupport.scale(9)));
        // Both run after the look and feel is set because their initializers read its list focus
        // border and table cell margins.
        new CustomTableCellHandler();
        new CustomListCellHandler();
        UIManager.put("CellStyleTableHeaderUI", FlatCellStyleTableHeaderUI.class.getName());
        UIManager.put("SortableTableHeaderUI", FlatSortableTableHeaderUI.class.getName());
        UIManager.put("ExComboBoxUI", FlatExComboBoxUI.class.getName());
        if (scaleSettings.getScaleType() == ScaleType.CUSTOM_FONT) {
            // The custom font comes from StyleContext for the stored name and size; only the first
            // CUSTOM_FONT install captures customBaseFont.
            Font customFont = StyleContext.getDefaultStyleContext().getFont(scaleSettings.getFontName(), Font.PLAIN, scaleSettings.getFontSize());
            if (customBaseFont == null) {
                customBaseFont = UIManager.getFont("defaultFont");
            }
            UIManager.put("defaultFont", customFont);
        }

        // Read after the zoom and fonts are set, and passed to MigLayout for both axes.
        var magic = UIScale.getUserScaleFactor();
        PlatformDefaults.setHorizontalScaleFactor(magic);
        PlatformDefaults.setVerticalScaleFactor(magic);
    }

    // Instantiated only to replace the shared static no-focus border of list renderers
    private static class CustomListCellHandler  extends ContextSensitiveListRenderer {
        {
            noFocusBorder = new EmptyBorder(UIManager.getBorder("List.focusCellHighlightBorder").getBorderInsets(null));
        }
    }

    // Instantiated only to replace the shared static no-focus border of table cell renderers
    private static class CustomTableCellHandler extends ContextSensitiveCellRenderer {
        {
            noFocusBorder = new EmptyBorder(UIManager.getInsets("Table.cellMargins"));
        }
    }

    public static void refreshTheme(boolean dark, ScaleSettings scaleSettings) {
        // Maps each OptionPane key to its current icon, so "error" becomes OptionPane.errorIcon,
        // and macOS puts these back after the switch.
        var iconKeys = Stream.of("error", "information", "question", "warning")
                .map(s -> "OptionPane." + s + "Icon")
                .collect(Collectors.toMap(s -> s, UIManager::getIcon));

        PopupMenuHelper.beginLafChange();
        // Only LIGHT or DARK is passed here, both of which have a class name, so a look and feel
        // is always installed.
        applyLafType(dark ? ThemeType.DARK : ThemeType.LIGHT, scaleSettings);
        LookAndFeelFactory.installJideExtension();
        ModalSupport.lafChanged();
        for (Window window : Window.getWindows()) {
            // BaseDialog and MainWindows windows are left out of this update.
            if (!(window instanceof BaseDialog) && !(window instanceof MainWindows)) {
                updateWindowUi(window);
            }
        }
        if (Util.isMacOS()) {
            iconKeys.forEach(UIManager::put);
        }
        // Closes the bracket opened by beginLafChange once all windows are updated.
        PopupMenuHelper.endLafChange();
    }

    public static void updateWindowUi(Window window) {
        // Re-creates the UI delegates of every component under the window for the current look and
        // feel.
        SwingUtilities.updateComponentTreeUI(window);
    }
}
