package com.welneria.framework.gui;

import com.install4j.api.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.UIResource;

import net.miginfocom.layout.PlatformDefaults;

/**
 * Static helpers for Swing layout and look-and-feel tweaks; several constants are measured from
 * real components when the class loads, so they follow the active look and feel at that moment.
 */
public class SwingUtils
{
    /**
     * Property key for mig layout's dynamic aspect ratio.
     */
    public static final String DYNAMIC_ASPECT_RATIO_KEY = "migLayout.dynamicAspectRatio";

    /** The zero Dimension */
    public static final Dimension ZERO_SIZE = new Dimension(0, 0);

    /** The zero Insets */
    public static final Insets ZERO_INSETS = new Insets(0, 0, 0, 0);

    /** The width of a JRadioButton to use for layout purposes */
    public static final int RADIO_BUTTON_WIDTH = new JRadioButton("").getPreferredSize().width + 1;

    /** The width of a JCheckBox to use for layout purposes  */
    public static final int CHECK_BOX_WIDTH = new JCheckBox("").getPreferredSize().width;

    /** The approximate height of a button, platform dependent, in pixels */
    public static final int BUTTON_HEIGHT = new JButton(" ").getPreferredSize().height;

    /** The approximate height of a combo box, platform dependent, in pixels */
    public static final int COMBO_BOX_HEIGHT = new JComboBox(new Object[] { "Test" }).getPreferredSize().height;

    /** html div tag followed by the closing html tag */
    public static final String EMPTY_DIV_HTML = "<div></html>";

    /** Panel insets for large layout */
    public static final int LARGE_GAP = 8;

    /** Default small gap */
    public static final int SMALL_GAP = 5;

    /** Default medium gap */
    public static final int MEDIUM_GAP = 5;

    /** Default tiny gap */
    public static final int TINY_GAP = 5;

    /** Default mini gap */
    public static final int MINI_GAP = 5;

    /** The empty rectangle */
    public static final Rectangle EMPTY_BOUNDS = new Rectangle(0, 0, 0, 0);

    /** A blank icon */
    public static final Icon BLANK_ICON = new SizedIcon(16, 16);

    /** The empty rectangle */
    public static final Rectangle EMPTY_RECTANGLE = new Rectangle(0, 0, 0, 0);

    /** The scroll bar width */
    public static final int SCROLL_BAR_WIDTH = new JScrollBar(JScrollBar.VERTICAL).getPreferredSize().width;

    /**
     * Medium gray.
     */
    public static final Color GRAY = new Color(128, 128, 128);

    /**
     * Dark gray.
     */
    public static final Color DARK_GRAY = new Color(80, 80, 80);

    /**
     * MigLayout spec made of the platform panel insets, e.g. "gap 7lp 7lp 7lp 7lp" when every
     * inset is 7; the four values are top, left, bottom, right in that order.
     */
    public static final String PANEL_INSETS_SPEC;
    static {
        StringBuilder buf = new StringBuilder();
        buf.append("gap ");
        for (int i = 0; i < 4; i++) {
            if (i > 0) {
                buf.append(' ');
            }

            // The inset value is truncated to an int before the logical-pixel unit is appended.
            buf.append((int) PlatformDefaults.getPanelInsets(i).getValue());
            buf.append("lp");
        }
        PANEL_INSETS_SPEC = buf.toString();
    }

    /** A bullet prefix string. */
    public static final String BULLET_PREFIX = "\u2022 ";

    /**
     * Lazily filled on first call and never reset; a changed java.version property after that is
     * not seen.
     */
    private static Boolean legacyJavaCache;
    private static Boolean modernJavaCache;

    /**
     * Returns a div with the given width
     */
    public static String htmlDivWithWidth(int width) {
        // Leaves the div and html tags open; callers close them, for example with EMPTY_DIV_HTML.
        return "<html><div width=" + width + ">";
    }

    /**
     * Builds an html head whose list bullets use the icon's URL; the icon must be a UrlImageIcon
     * or the cast throws ClassCastException.
     */
    public static String listHtmlStyle(Icon check) {
        StringBuilder buf = new StringBuilder();
        buf.append("<html><head><style>");
        buf.append("ul {");
        buf.append("list-style-position:inside; margin-top:2pt; margin-bottom:0pt; margin-left:30pt; " + "list-style-image: url(");

        UrlImageIcon icon = (UrlImageIcon) check;
        buf.append(icon.getUrl());

        buf.append(")}\n li {margin-bottom: 6pt}</style></head><body>");
        return buf.toString();
    }

    /**
     * Applies a transparent look to the component and children, which
     * allows any parents background to show through.
     * 
     * Will only actually make the component transparent if it is Windows
     * or Aqua.
     */
    public static void applyTransparency(JComponent component) {

        if (isWindows() || isAqua()) {
            makeTransparentRecursive(component);
        }
    }

    /**
     * Make all the parts of a component transparent.
     */
    public static void makeTransparentRecursive(JComponent component) {

        // Only backgrounds still coming from the look and feel are cleared; a background set
        // explicitly keeps the component opaque.
        if (component.getBackground() instanceof UIResource) {

            if (component instanceof JPanel || component instanceof JRadioButton || component instanceof JCheckBox || component instanceof JSlider || component instanceof JSplitPane || component instanceof JButton) {
                component.setOpaque(false);
            }
        }

        // Recurses into every JComponent child, even when the parent itself stayed opaque.
        for (int i = 0, sz = component.getComponentCount(); i < sz; i++) {
            Component child = component.getComponent(i);
            if (child instanceof JComponent) {
                JComponent component2 = (JComponent) child;
                makeTransparentRecursive(component2);
            }
        }
    }

    /**
     * Makes the given scroll pane transparent, including the viewport.
     */
    public static void makeScrollPaneTransparent(JScrollPane scrollPane) {
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);

        // The dark tone is only applied if sampling gave something other than pure black, which
        // would mean the sampled tab painted nothing there.
        if (SwingUtils.hasXpTheme()) {
            Color darkTone = SwingUtils.getDarkTone();
            if (!darkTone.equals(Color.BLACK)) {
                scrollPane.setBackground(darkTone);
            }
        }
    }

    /**
     * Gives the viewport of the scroll pane a white background under Windows.
     */
    public static void whitenViewport(JScrollPane scrollPane) {
        if (isWindows()) {
            scrollPane.getViewport().setBackground(Color.WHITE);
        }
    }

    /**
     * Does the current look and feel have the id GTK?
     * 
     * @return True if the current look and feel id is GTK.
     */
    public static boolean isGtk() {
        return UIManager.getLookAndFeel().getID().equals("GTK");
    }

    /**
     * Does the current look and feel have the id Windows?
     * 
     * @return True if the current look and feel id is Windows.
     */
    public static boolean isWindows() {
        return UIManager.getLookAndFeel().getID().equals("Windows");
    }

    /**
     * Does the current app have visual styles enabled?
     * 
     * @return True if the current look and feel has an xp style theme active;
     *         otherwise false
     */
    public static boolean hasXpTheme() {
        // Needs the Windows look and feel, an active XP theme desktop property, and no swing.noxp
        // system property.
        return isWindows() && Toolkit.getDefaultToolkit().getDesktopProperty("win.xpstyle.themeActive") != null && !Boolean.getBoolean("swing.noxp");
    }

    /**
     * Is this a Mac?
     */
    public static boolean isAqua() {
        return UIManager.getLookAndFeel().getID().equals("Aqua");
    }

    public static boolean isAlloy() {
        return UIManager.getLookAndFeel().getID().equals("Alloy");
    }

    /**
     * Not 1.4, 1.3, or 1.2.
     */
    public static boolean isJava15OrNewer() {
        if (modernJavaCache == null) {
            String version = System.getProperty("java.version");
            // Anything not starting with 1.2, 1.3 or 1.4 counts as 1.5 or newer, including
            // versions like "9" or "17".
            modernJavaCache = !version.startsWith("1.2") && !version.startsWith("1.3") && !version.startsWith("1.4");
        }
        return modernJavaCache;
    }

    /**
     *  1.5, 1.4, or 1.3, or 1.2
     */
    public static boolean isJava15OrOlder() {
        if (legacyJavaCache == null) {
            String version = System.getProperty("java.version");
            // Includes 1.5, so isJava15OrNewer and this method are both true on 1.5.
            legacyJavaCache = version.startsWith("1.2") || version.startsWith("1.3") || version.startsWith("1.4") || version.startsWith("1.5");
        }
        return legacyJavaCache;
    }

    public static boolean isJava160Update1() {
        // Matches updates 10 to 19 as well as 1, since only the prefix "1.6.0_1" is tested.
        return !isJava15OrOlder() && System.getProperty("java.version").startsWith("1.6.0_1");
    }

    /**
     * Applies the transparent look to all tabs in a tabbed pane.
     */
    public static void applyTransparencyToTabs(JTabbedPane tabbedPane) {
        for (int i = 0, sz = tabbedPane.getTabCount(); i < sz; i++) {
            // Every tab component must be a JComponent, otherwise the cast throws.
            JComponent component = (JComponent) tabbedPane.getComponentAt(i);
            SwingUtils.applyTransparency(component);
        }
    }

    /**
     * The color of a tabbed pane, in Windows XP only. Light.  May return a cached value.
     */
    private static Color lightTone = null;

    /**
     * The color of a tabbed pane, in Windows XP only. Darker. May return a cached value.
     */
    private static Color darkTone = null;

    /**
     * The color of a tabbed pane, in Windows XP only. Lighter. May return a cached value.
     */
    public static Color getLightTone() {
        if (lightTone == null) {

            lightTone = sampleTabColor(0.90);
        }
        return lightTone;
    }

    /**
     * The color of a tabbed pane, in Windows XP only. Darker. May return a cached value.
     */
    public static Color getDarkTone() {
        if (darkTone == null) {

            darkTone = sampleTabColor(0.2);
        }
        return darkTone;
    }

    /**
     * Paints a tabbed pane and samples its color in the middle column,
     * at the given fraction of its height.
     */
    private static Color sampleTabColor(double pct) {
        // Paints an unattached 100x100 tabbed pane off screen; with pct 0.2 the pixel sampled is
        // column 50, row 20.
        JTabbedPane jt = new JTabbedPane();
        int sz = 100;
        BufferedImage img = new BufferedImage(sz, sz, BufferedImage.TYPE_INT_RGB);
        jt.setSize(sz, sz);
        jt.paint(img.getGraphics());
        int y = (int) (pct * sz);
        Color result = new Color(img.getRGB(sz / 2, y));
        return result;
    }

    /**
     * Binds the enabled property of one component to another.
     */
    public static JComponent bindEnabledState(JComponent first, JComponent second) {

        second.addPropertyChangeListener(new EnabledSyncListener(first, second));
        // The target takes the source's current state straight away, then follows later changes
        // through the listener.
        first.setEnabled(second.isEnabled());

        return first;
    }

    /**
     * Binds the visible property of one component to another.
     */
    public static JComponent bindVisibility(JComponent first, JComponent second) {

        second.addComponentListener(new VisibilitySyncListener(first));
        first.setVisible(second.isVisible());

        return first;
    }

    /**
     * Binds the enabled property of one component to the selected state of a
     * toggle button. 
     */
    public static JComponent bindToggleEnabled(JComponent first, JToggleButton second) {
        second.addChangeListener(new SelectionEnableListener(first, second));
        second.addPropertyChangeListener(new ToggleEnabledSyncListener(first, second));
        // The target is enabled only while the toggle is both selected and enabled; one listener
        // watches selection and the other watches the toggle's own enabled state.
        first.setEnabled(second.isSelected() && second.isEnabled());

        return first;
    }

    /**
     * Creates a panel with the specified title.
     */
    public static JPanel createTitledPanel(String title) {
        JPanel panel = new JPanel();

        SwingUtils.setTitledBorder(panel, title);
        return panel;
    }

    /**
     * Sets a titled border with the specified title on the panel.
     */
    public static void setTitledBorder(JPanel panel, String title) {
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
    }

    /**
     * Sets a titled border whose help text is shown as the tool tip of the component.
     */
    public static void setTitledBorderWithHelp(JComponent component, String title, String help) {
        SwingLafUtils.setTitledBorder(component, title, help);
    }

    /**
     * Copies the icon images of one frame to another, using the 1.6 methods
     * through reflection where available.
     */
    public static void copyIconImage(JFrame from, JFrame to) {
        // Before 1.6 a window has a single icon image, so only that is copied.
        if (isJava15OrOlder()) {
            to.setIconImage(from.getIconImage());
        }
        else {
            try {
                // Reflection keeps this compilable against 1.5, where Window has no getIconImages;
                // failures are printed and the target keeps its icons.
                List getF = (List) Window.class.getMethod("getIconImages").invoke(from);
                setIconImagesCompat(getF, to);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Allows the program to spec compile at 1.5 levels, but actually use 1.6 functionality
     * if available.
     */
    public static void setIconImagesCompat(List imgList, JFrame frame) {

        if (isJava15OrOlder()) {
            // An empty list leaves the frame icon unchanged here.
            if (imgList.size() > 0) {
                frame.setIconImage((Image) imgList.get(0));
            }
        }
        else {
            try {
                Method icon = Window.class.getMethod("setIconImages", new Class[] { List.class });
                icon.invoke(frame, new Object[] { imgList });
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Gives the table a white background in gtk
     */
    public static void whitenTable(JTable table) {
        if (isGtk()) {
            table.setBackground(Color.WHITE);
        }
    }

    /**
     * Returns the baseline of the component, or -1 if the width or height
     * is not greater than 1.
     */
    public static int getBaselineSafe(JComponent in, int width, int height) {
        int baseLine = -1;
        // Width and height of 0 or 1 skip getBaseline and give -1.
        if (width > 1 && height > 1)
            baseLine = in.getBaseline(width, height);
        return baseLine;
    }

    /**
     * Moves rectangle (in screen coordinates) onto the usable area of
     * the screen containing its location.
     */
    public static void keepOnScreen(Rectangle bounds) {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }

        GraphicsConfiguration constraints = findConfigurationContaining(bounds);
        Rectangle screen = getUsableBounds(constraints);

        // Shifts the rectangle inside the usable area edge by edge; a later right or bottom shift
        // can push it back past the left or top.
        if (bounds.x < screen.x) {
            bounds.translate(screen.x - bounds.x, 0);
        }

        if (bounds.y < screen.y) {
            bounds.translate(0, screen.y - bounds.y);
        }

        if (bounds.x + bounds.width > screen.x + screen.width) {
            bounds.translate((screen.x + screen.width) - (bounds.x + bounds.width), 0);
        }

        if (bounds.y + bounds.height > screen.y + screen.height) {
            bounds.translate(0, (screen.y + screen.height) - (bounds.y + bounds.height));
        }

        // Here the rectangle is wider or taller than the screen, so it is clamped to the full
        // usable width or height.
        if (bounds.x < screen.x) {
            bounds.x = screen.x;
            bounds.width = screen.width;
        }

        if (bounds.y < screen.y) {
            bounds.y = screen.y;
            bounds.height = screen.height;
        }
    }

    /**
    * Finds the configuration whose bounds contain the rectangle's location,
    * or the default configuration if there is none.
    */
    public static GraphicsConfiguration findConfigurationContaining(Rectangle rect) {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] devs = env.getScreenDevices();

        for (int i = 0, sz = devs.length; i < sz; i++) {
            GraphicsDevice dev = devs[i];
            GraphicsConfiguration[] cfgs = dev.getConfigurations();
            for (GraphicsConfiguration additional : cfgs) {
                Rectangle screen = additional.getBounds();
                // Only the top-left corner is tested, so a rectangle that starts on one screen and
                // spills onto another is matched to the first.
                if (screen.contains(rect.getLocation())) {
                    return additional;
                }
            }
        }

        return env.getDefaultScreenDevice().getDefaultConfiguration();
    }

    /**
    * Finds the usable space on a given graphics device.
    */
    public static Rectangle getUsableBounds(GraphicsConfiguration graphics) {
        if (graphics == null) {
            GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
            graphics = env.getDefaultScreenDevice().getDefaultConfiguration();
        }

        Rectangle screen = graphics.getBounds();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(graphics);

        // Takes away taskbar and menu bar insets, e.g. bounds 0,0,1920x1080 with bottom inset 40
        // gives 0,0,1920x1040.
        screen.x += insets.left;
        screen.y += insets.top;
        screen.width -= (insets.left + insets.right);
        screen.height -= (insets.bottom + insets.top);

        return screen;
    }

    /**
    * Checks that if the headless property is set.
    */
    public static boolean isHeadless() {
        // Reads only the system property, unlike GraphicsEnvironment.isHeadless, which may also
        // detect a missing display.
        return Boolean.getBoolean("java.awt.headless");
    }

    /** Fonts that have already been shrunk. */
    private static Map smallFontCache = new WeakHashMap();

    /***
     * Sets a smaller font in the component.  The font will be 1 pt smaller than the original font in 
     * the component.
     */
    public static JComponent useSmallerFont(final JComponent in) {
        Font font = in.getFont();
        Font smaller = (Font) smallFontCache.get(font);

        if (smaller == null) {
            // Derives by point size, e.g. 12 pt gives 11 pt; calling this again on the same
            // component shrinks it once more.
            smaller = font.deriveFont(font.getSize() - 1f);
            smallFontCache.put(font, smaller);
        }
        in.setFont(smaller);
        // Calls updateUI after setFont; a look and feel that installs its own font may replace a
        // UIResource font there.
        in.updateUI();
        return in;
    }

    public static Color deepenColor(Color in) {
        float[] HSBvals = Color.RGBtoHSB(in.getRed(), in.getGreen(), in.getBlue(), null);
        // Saturation rises by half, capped at 1, and brightness drops to 80%; e.g. S 0.6, B 0.5
        // becomes S 0.9, B 0.4.
        Color ret = Color.getHSBColor(HSBvals[0], Math.min(1.0f, HSBvals[1] * 1.5f), //Saturation, increase by 50% to get more vivid colors
                .8f * HSBvals[2] //Brightness - decrease 20% to deepen
        );
        return ret;
    }

    /**
     * Runs the code on the swing event dispatch thread, if its not 
     * already on that thread.
     */
    public static void runOnEdt(Runnable in) {
        if (EventQueue.isDispatchThread()) {
            in.run();
        }
        else {

            try {
                EventQueue.invokeAndWait(in);
            }
            catch (InterruptedException ex) {
                // An interrupted wait is only printed; the task may not have run when this
                // returns.
                ex.printStackTrace();
            }
            catch (InvocationTargetException ex) {
                // An exception thrown by the task reaches the caller wrapped in a
                // RuntimeException.
                throw new RuntimeException(ex);
            }
        }

    }

    /**
     * Bounds of the given size centred on the owner, or on the owner's screen when the owner is
     * null or not showing, shrunk to the usable screen area and moved onto it.
     */
    public static Rectangle fitToScreen(Dimension size, Window owner) {
        GraphicsConfiguration graphics = owner != null ? owner.getGraphicsConfiguration() : null;
        Rectangle screen = getUsableBounds(graphics);
        Rectangle area = owner != null && owner.isShowing() ? owner.getBounds() : screen;
        int width = Math.min(size.width, screen.width);
        int height = Math.min(size.height, screen.height);
        Rectangle bounds = new Rectangle(area.x + (area.width - width) / 2, area.y + (area.height - height) / 2, width, height);
        keepOnScreen(bounds);
        return bounds;
    }

    /**
     * The colour the current look and feel gives the key, or null when it has none.
     */
    public static Color getUiColor(String key) {
        return UIManager.getColor(key);
    }

    /**
     * The screen of the window that has the keyboard focus, or null when no window of this
     * application has it.
     */
    public static GraphicsDevice getFocusedScreenDevice() {
        Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
        if (window == null || window.getGraphicsConfiguration() == null) {
            return null;
        }
        return window.getGraphicsConfiguration().getDevice();
    }

    /**
     * Queues the code on the swing event dispatch thread, to run after the events already
     * queued, from whatever thread it is called.
     */
    public static void runLater(Runnable in) {
        EventQueue.invokeLater(in);
    }

    /**
     * Does the same thing as runOnEdt, and returns a result from doing
     * that task.   Use this case when the return value is determined by
     * the thread executing the task
     */
    @SuppressWarnings("unchecked")
    public static <T> T callOnEdt(Callable<T> in) {
        // On the event thread the task runs directly, and checked exceptions are wrapped.
        if (EventQueue.isDispatchThread()) {
            try {
                return in.call();
            }
            catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        else {
            // Single-element arrays carry the result and any throwable back from the event thread,
            // since invokeAndWait returns nothing.
            final Object[] results = new Object[1];
            final Throwable[] errors = new Throwable[1];
            try {
                EventQueue.invokeAndWait(new CallableRunner(results, in, errors));
            }
            catch (Exception ex) {
                throw new RuntimeException(ex);
            }

            // Any failure inside the task, including Errors, is rethrown here wrapped in a
            // RuntimeException.
            if (errors[0] != null) {
                throw new RuntimeException(errors[0]);
            }
            else {
                return (T) results[0];
            }
        }
    }

    /**
     * Fixes the size of a built component to its preferred size.
     */
    public static void fixSize(final JComponent in) {
        final Dimension pref = in.getPreferredSize();
        // Setting min, max and preferred all to one size stops layout managers from stretching or
        // shrinking it.
        in.setSize(pref);
        in.setMinimumSize(pref);
        in.setMaximumSize(pref);
        in.setPreferredSize(pref);
    }

    /**
     * Bold the given label
     */
    public static JLabel makeBold(JLabel label) {
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        return label;
    }

    /**
     * Creates a Horizontal Separator
     */
    public static JSeparator horizontalSeparator() {
        JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
        Dimension pref = separator.getPreferredSize();
        // Keeps the preferred width and forces a one-pixel line.
        pref.height = 1;
        separator.setPreferredSize(pref);
        return separator;
    }

    public static JSeparator verticalSeparator() {
        JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
        Dimension pref = separator.getPreferredSize();
        pref.width = 1;
        separator.setPreferredSize(pref);
        return separator;
    }

    public static JComponent disable(final JComponent in) {
        in.setEnabled(false);
        return in;
    }

    /**
    * Sets a bit of a combo box to use a mac popdown.
    */
    public static JComboBox setMacPopDown(JComboBox box) {
        if (Util.isMacOS()) {
            box.putClientProperty("JComboBox.isPopDown", Boolean.TRUE);
        }
        return box;
    }

    /**
     * Large vertical and tiny horizontal insets, none at the given top or bottom edge.
     */
    public static String largeInsetsSpec(Edge edge) {
        return buildInsetsSpec(edge, LARGE_GAP, TINY_GAP);
    }

    /**
     * Medium vertical and tiny horizontal insets, none at the given top or bottom edge.
     */
    public static String mediumInsetsSpec(Edge edge) {
        return buildInsetsSpec(edge, MEDIUM_GAP, TINY_GAP);
    }

    /**
     * Medium vertical and no horizontal insets, none at the given top or bottom edge.
     */
    public static String smallInsetsSpec(Edge edge) {
        return buildInsetsSpec(edge, MEDIUM_GAP, 0);
    }

    /**
     * Large vertical and no horizontal insets, none at the given top or bottom edge.
     */
    public static String tightInsetsSpec(Edge edge) {
        return buildInsetsSpec(edge, LARGE_GAP, 0);
    }

    /**
     * Builds a MigLayout spec "insets top left bottom right", e.g. for TOP with 8 and 5 the result
     * is "insets 0 5 8 5"; any edge other than TOP or BOTTOM keeps both vertical insets.
     */
    private static String buildInsetsSpec(Edge edge, int high, int low) {
        StringBuilder buf = new StringBuilder();
        buf.append("insets ");
        buf.append(edge == Edge.TOP ? 0 : high);
        buf.append(' ');
        buf.append(low);
        buf.append(' ');
        buf.append(edge == Edge.BOTTOM ? 0 : high);
        buf.append(' ');
        buf.append(low);

        return buf.toString();
    }

    /**
     * Creates an empty border with large vertical and medium horizontal padding.
     */
    public static Border createPaddingBorder() {
        return BorderFactory.createEmptyBorder(LARGE_GAP, MEDIUM_GAP, LARGE_GAP, MEDIUM_GAP);
    }

    /**
     * Sets an etched border on a component
     */
    public static void setEtchedBorder(JComponent component) {
        component.setBorder(BorderFactory.createEtchedBorder());
    }

    public static JLabel createDialogLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(UIManager.getFont("OptionPane.font"));
        return label;
    }

    /**
     * Loggers switched on by enableConsoleLogging; held here so their settings are not lost
     * when the logging framework lets go of them.
     */
    private static final Map<String, Logger> consoleLoggers = new java.util.HashMap<>();

    /**
     * Prints every record of the named java.util.logging logger to the console (debugging aid).
     * Calling it again for the same logger does nothing.
     */
    public static synchronized void enableConsoleLogging(String loggerName) {
        if (consoleLoggers.containsKey(loggerName)) {
            return;
        }
        Logger logger = Logger.getLogger(loggerName);
        ConsoleHandler handler = new ConsoleHandler();
        handler.setLevel(Level.ALL);
        logger.addHandler(handler);
        logger.setLevel(Level.ALL);
        consoleLoggers.put(loggerName, logger);
    }

    /**
     * Installs the framework's own entries into the look and feel defaults; called again after
     * every look and feel change, since a new look and feel replaces the defaults.
     */
    public static void installLookAndFeelDefaults() {
        ComponentSetup.registerDefaultColors();
    }

    /**
     * Sets the text of the button; a single '&' is dropped and marks the mnemonic character that
     * follows it, "&&" stands for a literal '&'.
     */
    public static void setButtonTextWithMnemonic(String text, javax.swing.AbstractButton button) {
        StringBuilder plain = new StringBuilder();
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&' && i + 1 < text.length()) {
                if (text.charAt(i + 1) == '&') {
                    i++;
                } else if (mnemonicIndex < 0) {
                    mnemonicIndex = plain.length();
                    continue;
                }
            }
            plain.append(text.charAt(i));
        }
        button.setText(plain.toString());
        if (mnemonicIndex >= 0) {
            button.setMnemonic(plain.charAt(mnemonicIndex));
            button.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    /**
     * The background of panels and other controls in the current look and feel.
     */
    public static Color getControlBackgroundColor() {
        return getUiColor("control");
    }

    /**
     * The UI color of the key without transparency.
     */
    public static Color getOpaqueUiColor(String key) {
        Color color = getUiColor(key);
        return color == null ? null : new Color(color.getRGB() & 0xffffff);
    }

    /**
     * The color as given under a light look and feel, and a brighter variant under a dark one.
     */
    public static Color createLightOrDarkColor(Color lightColor) {
        return new com.install4j.runtime.beans.LightOrDarkColor(lightColor, brightenForVisibility(lightColor));
    }

    /**
     * Mixes the two colors: a fraction of 0 gives the first, 1 the second.
     */
    public static Color interpolateColor(Color from, Color to, double fraction) {
        double f = Math.max(0, Math.min(1, fraction));
        return new Color(
                (int)Math.round(from.getRed() + (to.getRed() - from.getRed()) * f),
                (int)Math.round(from.getGreen() + (to.getGreen() - from.getGreen()) * f),
                (int)Math.round(from.getBlue() + (to.getBlue() - from.getBlue()) * f),
                (int)Math.round(from.getAlpha() + (to.getAlpha() - from.getAlpha()) * f));
    }

    /**
     * Whether the color's brightness (0 to 1) is below the threshold.
     */
    public static boolean isDarkerThan(Color color, double threshold) {
        return Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null)[2] < threshold;
    }

    /**
     * A dark color moved half way towards white, so it shows on a dark background; other colors
     * are returned as they are.
     */
    public static Color brightenForVisibility(Color color) {
        return isDarkerThan(color, 0.5) ? interpolateColor(color, Color.WHITE, 0.5) : color;
    }

    public static <T extends JComponent> T makeTransparent(T component) {
        component.setOpaque(false);
        return component;
    }

    /**
     * The component is visible only while the button is selected. Returns the component.
     */
    public static <T extends JComponent> T bindToToggleVisibility(T component, javax.swing.AbstractButton button) {
        Runnable update = () -> component.setVisible(button.isSelected());
        button.addItemListener(e -> update.run());
        update.run();
        return component;
    }

    /**
     * A label for the component: it is registered as the component's label and is enabled only
     * while the component is. Returns the label.
     */
    public static <T extends Component> T bindState(T label, JComponent component) {
        if (label instanceof JLabel) {
            ((JLabel)label).setLabelFor(component);
        }
        label.setEnabled(component.isEnabled());
        component.addPropertyChangeListener("enabled", e -> label.setEnabled(component.isEnabled()));
        return label;
    }

    public static String doubleLineBreak() {
        return "<br><br>";
    }

    public static javax.swing.ToolTipManager getToolTipManager() {
        return javax.swing.ToolTipManager.sharedInstance();
    }

    /**
     * Fills the bounds as a rounded box in the list selection color, or in the inactive selection
     * color when the component has no focus; a rollover gets a lighter shade.
     */
    public static void paintRoundedBackground(java.awt.Graphics g, boolean rollover, Rectangle bounds, boolean focused) {
        java.awt.Graphics2D g2 = (java.awt.Graphics2D)g.create();
        try {
            g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
            Color color = focused ? null : UIManager.getColor("List.selectionInactiveBackground");
            if (color == null) {
                color = UIManager.getColor("List.selectionBackground");
            }
            if (color == null) {
                color = Color.LIGHT_GRAY;
            }
            g2.setColor(rollover ? new Color(color.getRed(), color.getGreen(), color.getBlue(), 96) : color);
            g2.fillRoundRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1, 8, 8);
        } finally {
            g2.dispose();
        }
    }
}
