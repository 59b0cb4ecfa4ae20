/*
 * Installs and switches the FlatLaf-based look and feel. applyLookAndFeel resolves the configured
 * type, where AUTO follows the desktop's dark setting, and installs it through applyType and
 * installLookAndFeel. On the first install, installLookAndFeel also runs the one-time native
 * setup, and on every install it reapplies the UI defaults. applyLookAndFeel then registers the
 * operating-system theme listeners and global key bindings. updateTheme is the shared switching
 * path used by the toggle key, the automatic refresh and the settings panel; it never writes to
 * the settings. setNativeLibraryEnabled only takes effect if it is called before the first
 * install, because nativeLoadAttempted lets the native setup run once.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.ComponentHelper;
import com.welneria.framework.gui.DebugActions;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.quicksearch.TableCellRendererBase;
import com.welneria.framework.listener.JavaRuntime;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.extras.FlatInspector;
import com.formdev.flatlaf.extras.FlatUIDefaultsInspector;
import com.formdev.flatlaf.util.NativeLibrary;
import com.install4j.api.UiUtil;
import com.install4j.api.Util;
import com.install4j.runtime.installer.platform.macos.MacosUiHelper;
import com.install4j.runtime.installer.platform.win32.Misc;
import com.jidesoft.grid.ContextSensitiveCellRenderer;
import com.jidesoft.plaf.LookAndFeelFactory;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.text.StyleContext;

public class LafHelper {

  public static final boolean DEV_MODE = Boolean.getBoolean("ejt.devMode");
  public static final boolean INTEGRATION_TEST_DARK = Boolean.getBoolean("ejt.integrationTestDark");

  private static final int PREFERRED_WIDTH = 960;

  private final static KeyStroke FOCUS_DEBUG_KEY = KeyStroke.getKeyStroke("ctrl shift alt F");
  private final static KeyStroke CELL_DEBUG_KEY = KeyStroke.getKeyStroke("ctrl shift alt P");

  public final static KeyStroke THEME_TOGGLE_KEY = KeyStroke.getKeyStroke("ctrl shift alt M");

  /**
   * Set on the first initNativeSupport call even when the rest of that setup is skipped, so later
   * calls return at once.
   */
  private static boolean nativeLoadAttempted = false;

  /**
   * Read only during the first initNativeSupport call.
   */
  private static boolean nativeLibraryEnabled = false;

  public static boolean isDarkLaf() {
    LookAndFeel laf = UIManager.getLookAndFeel();
    // Themes that are not FlatLaf always count as light.
    return laf instanceof FlatLaf && ((FlatLaf) laf).isDark();
  }

  public static LookAndFeelType resolveType(final LookAndFeelType type) {
    // Resolves AUTO against the desktop at the time of the call, so the result can change between
    // calls.
    return resolveEffectiveType(type, false);
  }

  public static void applyLookAndFeel(final LafSettings settings, final boolean ignoreSettings) {

    // With ignoreSettings, light or dark comes from the integration-test property instead of the
    // settings, and on macOS the Metal file chooser UI is also put in place.
    applyType(resolveEffectiveType(settings.getLookAndFeel(), ignoreSettings), settings);

    if (Util.isMacOS() && ignoreSettings) {
      UIManager.put("FileChooserUI", "javax.swing.plaf.metal.MetalFileChooserUI");
    }

    // invoked on theme change or dark/light mode change
    if (Util.isMacOS()) {
      // The listeners act only while the settings still say AUTO. They capture the settings
      // object, so later edits to it are seen.
      MacosUiHelper.addThemeChangedListener(() -> refreshAutoTheme(settings));
    }
    else if (Util.isAtLeastWindows10() && JavaRuntime.isJetBrains) {
      // On Windows this listener is registered only on Windows 10 or later running the JetBrains
      // runtime.
      Toolkit.getDefaultToolkit().addPropertyChangeListener("win.lightTheme.on", e -> refreshAutoTheme(settings));
    }

    new JLabel("Dummy").getPreferredSize();

    if (DEV_MODE) {
      FlatInspector.install("ctrl shift alt X");
      FlatUIDefaultsInspector.install("ctrl shift alt Y");

      bindKeyStroke(FOCUS_DEBUG_KEY, () -> SwingUtils.enableConsoleLogging("java.awt.focus.KeyboardFocusManager"));

      bindKeyStroke(CELL_DEBUG_KEY, () -> DebugActions.showDebugInfo());
    }

    // The toggle flips relative to the current theme and leaves the settings untouched, so the
    // switch lasts only until the next install.
    bindKeyStroke(THEME_TOGGLE_KEY, () -> updateTheme(!isDarkLaf(), settings));
  }

  // runs the action when the key of the key stroke is released with the same modifiers
  private static void bindKeyStroke(KeyStroke keyStroke, Runnable action) {
    // A global AWT listener sees key events from every window. It fires on key release rather than
    // on press.
    Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
      if (e.getID() == KeyEvent.KEY_RELEASED) {
        KeyEvent ke = (KeyEvent) e;
        // Both sides are masked to the shift, ctrl, meta and alt bits, so other flags do not block
        // a match. For "ctrl shift alt M", M must be released while exactly ctrl, shift and alt
        // are held.
        if (ke.getKeyCode() == keyStroke.getKeyCode() && (ke.getModifiersEx() & (KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK | KeyEvent.META_DOWN_MASK | KeyEvent.ALT_DOWN_MASK)) == (keyStroke.getModifiers() & (KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK | KeyEvent.META_DOWN_MASK | KeyEvent.ALT_DOWN_MASK))) {
          action.run();
        }
      }
    }, AWTEvent.KEY_EVENT_MASK);
  }

  private static void refreshAutoTheme(final LafSettings settings) {
    if (settings.getLookAndFeel() == LookAndFeelType.AUTO) {
      // The switch is queued on the event dispatch thread, where Swing UI changes belong.
      EventQueue.invokeLater(() -> updateTheme(UiUtil.isDarkDesktop(), settings));
    }
  }

  private static void applyType(final LookAndFeelType type, final LafSettings settings) {

    if (Util.isMacOS()) {
      // Callers pass only LIGHT or DARK here, because AUTO is resolved first; the macOS window
      // appearance follows that choice.
      MacosUiHelper.setDarkMode(type == LookAndFeelType.DARK);
    }

    String lafName = type.resolveClassName(settings);
    // A null class name, as AUTO gives, skips the install.
    if (lafName != null) {
      installLookAndFeel(lafName, settings);
    }
  }

  private static LookAndFeelType resolveEffectiveType(final LookAndFeelType type, final boolean ignoreSettings) {
    if (ignoreSettings) {
      return INTEGRATION_TEST_DARK ? LookAndFeelType.DARK : LookAndFeelType.LIGHT;
    }
    if (type == LookAndFeelType.AUTO) {
      if (UiUtil.isDarkDesktop()) {
        return LookAndFeelType.DARK;
      }
      else {
        return LookAndFeelType.LIGHT;
      }
    }
    else {
      return type;
    }
  }

  private static void installLookAndFeel(final String className, final LafSettings settings) {

    // Native support has to be prepared before the first look and feel is instantiated.
    initNativeSupport();

    try {
      // The look-and-feel class is created through its no-argument constructor. Any reflective or
      // unsupported-look-and-feel failure is rethrown as an unchecked RuntimeException.
      UIManager.setLookAndFeel((LookAndFeel)Class.forName(className).getDeclaredConstructor().newInstance());
      applyUiDefaults(settings);
    }
    catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException | ClassNotFoundException | UnsupportedLookAndFeelException exc) {
      throw new RuntimeException(exc);
    }
  }

  /**
   * synchronized together with the flag makes the body run at most once per JVM, even if called
   * from several threads.
   */
  private static synchronized void initNativeSupport() {
    if (nativeLoadAttempted) {
      return;
    }
    nativeLoadAttempted = true;

    // Only for Windows 10 or later
    if (!Util.isAtLeastWindows10()) {
      return;
    }

    try {

      // FlatLaf's static nativeLibrary field is replaced with a JavaNativeLibrary only when
      // enabled and when registering the natives succeeds. Field.set ignores its first argument
      // for a static field.
      if (nativeLibraryEnabled && Misc.registerExtensionFunctions(ClassLoader.getSystemClassLoader(), "registerNativesFlatlaf", "com.formdev.flatlaf.ui")) {
        Field useUI = Class.forName("com.formdev.flatlaf.ui.FlatNativeLibrary").getDeclaredField("nativeLibrary");
        useUI.setAccessible(true);
        useUI.set(useUI, new JavaNativeLibrary());
      }

      // This property is set on Windows 10 or later whether or not the native step ran, unless
      // that step threw first.
      System.setProperty("flatlaf.useJetBrainsCustomDecorations", "false");
    }
    catch (Throwable ex) {
      // Failures are only printed, so installing the look and feel still goes on.
      ex.printStackTrace();
    }
  }

  /**
   * Runs after every look-and-feel install, which is how the overrides are kept up to date across
   * theme switches.
   */
  private static void applyUiDefaults(final LafSettings settings) {

    UIManager.put("TitlePane.unifiedBackground", true);

    // Remove tree selection border color.
    UIManager.getDefaults().remove("Tree.selectionBorderColor");

    // The dark value is read from the look-and-feel defaults rather than UIManager.getColor, which
    // could return the gray put here by an earlier light install.
    UIManager.put("Label.disabledForeground", isDarkLaf() ? UIManager.getLookAndFeelDefaults().getColor("Label.disabledForeground") : new Color(160, 160, 160));

    // in light themes, the menu bar background matches the tool bar background
    if (Util.isLinux()) {
      // The dark value is taken from the look-and-feel defaults for the same reason.
      UIManager.put("MenuBar.background", isDarkLaf() ? UIManager.getLookAndFeelDefaults().getColor("MenuBar.background") : UIManager.getColor("ToolBar.background"));
    }

    UIManager.put("Tree.editorBorder", BorderFactory.createLineBorder(SwingUtils.getUiColor("Component.focusedBorderColor")));
    UIManager.put("Tree.rowHeight", 18);
    UIManager.put("Tree.leafIcon", CommonIcons.documentIcon);
    UIManager.put("Tree.openIcon", CommonIcons.folderOpenIcon);
    UIManager.put("Tree.closedIcon", CommonIcons.folderClosedIcon);

    UIManager.put("Table.rowHeight", 17);
    UIManager.put("Table.showHorizontalLines", true);
    UIManager.put("Table.showVerticalLines", true);

    UIManager.put("TabbedPane.tabInsets", new InsetsUIResource(2, 9, 2, 9));

    // These throwaway anonymous subclasses exist only so that their initializers assign
    // noFocusBorder; the instances themselves are discarded.
    new ContextSensitiveCellRenderer() {
      {
        noFocusBorder = new EmptyBorder(UIManager.getInsets("Table.cellMargins"));
      }
    };

    new TableCellRendererBase() {
      {
        noFocusBorder = new EmptyBorder(1, 5, 1, 1);
      }
    };

    // JIDE table headers
    UIManager.put("CellStyleTableHeaderUI", FlatCellStyleTableHeaderUI.class.getName());
    // Maps JIDE's UI keys to the Flat delegate classes.
    UIManager.put("SortableTableHeaderUI", FlatSortableTableHeaderUI.class.getName());

    UIManager.put("ExComboBoxUI", FlatExComboBoxUI.class.getName());

    if (settings.isOverrideUiFont()) {
      // The custom font is installed only when the override is on. StyleContext builds it from the
      // configured face and size, for example "Dialog" at 13 points.
      UIManager.put("defaultFont", StyleContext.getDefaultStyleContext().getFont(settings.getUiFontFace(), Font.PLAIN, settings.getUiFontSize()));
    }
  }

  /**
   * Switches to the light or dark theme and refreshes the open windows. It does not store the
   * choice in the settings.
   */
  public static void updateTheme(final boolean dark, final LafSettings settings) {

    // The four option-pane icons of the current theme are captured first. Each must be non-null,
    // since Collectors.toMap throws NullPointerException on a null value.
    Map<String, Icon> oldIcons = Stream.of("error", "information", "question", "warning") //
    .map(key -> "OptionPane." + key + "Icon") //
    .collect(Collectors.toMap(Function.identity(), UIManager::getIcon));

    // Refreshing is suspended here and resumed by refreshAll at the end, around the whole switch.
    ComponentHelper.suspendRefresh();

    applyType(dark ? LookAndFeelType.DARK : LookAndFeelType.LIGHT, settings);

    // The JIDE extension and the application defaults are reinstalled on top of the new look and
    // feel.
    LookAndFeelFactory.installJideExtension();

    SwingUtils.installLookAndFeelDefaults();

    for (final Window window : Window.getWindows())
    {
      // BaseDialog and BaseFrame windows are skipped in this loop.
      if (!(window instanceof BaseDialog) && !(window instanceof BaseFrame))
      {
        SwingUtilities.updateComponentTreeUI(window);
      }
    }

    // restore the option pane icons on macOS
    if (Util.isMacOS()) {
      // Only on macOS are the icons captured before the switch put back.
      for (final Map.Entry<String, Icon> entry : oldIcons.entrySet()) {
        UIManager.put(entry.getKey(), entry.getValue());
      }
    }

    ComponentHelper.refreshAll();
  }

  public static void refreshWindow(final Window window) {
    SwingUtilities.updateComponentTreeUI(window);
  }

  /**
   * Stands in for FlatLaf's own native library under the name "java" and always reports itself
   * loaded.
   */
  private static final class JavaNativeLibrary extends NativeLibrary {
    public JavaNativeLibrary() {
      super("java", false);
    }

    @Override
    public boolean isLoaded() {
      return true;
    }
  }

  /**
   * Must be called before the first look-and-feel install to have any effect.
   */
  public static void setNativeLibraryEnabled(final boolean value) {
    nativeLibraryEnabled = value;
  }
}
