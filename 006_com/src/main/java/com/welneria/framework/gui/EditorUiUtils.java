package com.welneria.framework.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * The GUI helpers of {@link SwingLafUtils} under the name the settings pages and editors use,
 * with the theme queries, painting hints and panel helpers they call in addition.
 */
public class EditorUiUtils extends EdtRunner {

    /**
     * Where the content of a panel is placed, for {@link #layout(Enum)}.
     */
    public enum Position { TOP, RIGHT, BOTTOM, CENTER, LEFT }

    /**
     * The padding inside a panel with a border.
     */
    public static final Insets PANEL_INSETS = new Insets(SwingUtils.LARGE_GAP, SwingUtils.LARGE_GAP, SwingUtils.LARGE_GAP, SwingUtils.LARGE_GAP);

    /**
     * Set by {@link #initDarkTheme()} when a dark look and feel is installed.
     */
    private static boolean darkTheme;

    protected EditorUiUtils() {
    }

    // ---- themes

    public static void initDarkTheme() {
        darkTheme = true;
    }

    /**
     * Whether the installed look and feel is dark: set up as dark, or with a dark panel background.
     */
    public static boolean isDarkTheme() {
        if (darkTheme) {
            return true;
        }
        Color background = UIManager.getColor("Panel.background");
        return background != null && (background.getRed() + background.getGreen() + background.getBlue()) / 3 < 128;
    }

    public static boolean isDarcula() {
        return isDarkTheme() && isCustomLookAndFeel();
    }

    public static boolean isIntelliJLookAndFeel() {
        String name = UIManager.getLookAndFeel() == null ? "" : UIManager.getLookAndFeel().getClass().getName();
        return name.contains("IntelliJ") || name.contains("Darcula") || name.contains("FlatLaf") || name.startsWith("com.formdev.flatlaf");
    }

    public static boolean isCustomLookAndFeel() {
        return isStyledLaf() || isIntelliJLookAndFeel();
    }

    /**
     * Whether the desktop asks for a dark theme (GNOME and macOS report it, others do not).
     */
    public static boolean isSystemDarkTheme() {
        Object dark = java.awt.Toolkit.getDefaultToolkit().getDesktopProperty("apple.awt.application.appearance");
        if (dark != null) {
            return String.valueOf(dark).toLowerCase().contains("dark");
        }
        Object gtkTheme = java.awt.Toolkit.getDefaultToolkit().getDesktopProperty("gnome.Net/ThemeName");
        return gtkTheme != null && String.valueOf(gtkTheme).toLowerCase().contains("dark");
    }

    /**
     * Whether the dark theme was asked for on the command line ({@code -Dzendeno.darkTheme=true}).
     */
    public static boolean isDarkThemeRequested() {
        return Boolean.getBoolean("zendeno.darkTheme");
    }

    public static boolean needsButtonSelectionColor() {
        return isIntelliJLookAndFeel();
    }

    /**
     * HTML bullet lists need a blank after the bullet in the look and feels that draw it tight.
     */
    public static boolean needsExtraBulletSpace() {
        return isCustomLookAndFeel();
    }

    public static Color getColor(String key) {
        return getUiColor(key);
    }

    /**
     * The color as given in a light theme, darkened to the same hue in a dark one.
     */
    public static Color adjustColor(Color color) {
        if (!isDarkTheme()) {
            return color;
        }
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
        return Color.getHSBColor(hsb[0], hsb[1], hsb[2] * 0.6f);
    }

    /**
     * A border color of the given grey level, inverted in a dark theme.
     */
    public static Color getBorderColor(int grey) {
        int level = isDarkTheme() ? 255 - grey : grey;
        return new Color(level, level, level);
    }

    public static Color getContentBackground() {
        return getBackgroundColor();
    }

    public static Color getEditorBackground() {
        Color color = UIManager.getColor("EditorPane.background");
        return color != null ? color : getListBackground();
    }

    // ---- painting

    public static boolean isGraphicsReady(Graphics2D g) {
        return g != null;
    }

    public static double getScale(Graphics g) {
        if (g instanceof Graphics2D) {
            AffineTransform transform = ((Graphics2D)g).getTransform();
            return transform.getScaleX();
        }
        return 1.0;
    }

    /**
     * Paints with text anti-aliasing on and restores the hints afterwards.
     */
    public static void paintWithHints(Graphics g, Runnable paint) {
        Graphics2D g2 = (Graphics2D)g;
        Object antialiasing = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        try {
            paint.run();
        } finally {
            if (antialiasing != null) {
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antialiasing);
            }
        }
    }

    public static void paintHighlightWithHints(Graphics g, Runnable paint) {
        Graphics2D g2 = (Graphics2D)g;
        Object antialiasing = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        try {
            paint.run();
        } finally {
            if (antialiasing != null) {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasing);
            }
        }
    }

    public static int getBaseline(Component component, int width, int height) {
        return getBaselineSafe(component, width, height);
    }

    // ---- threads

    public static void runInEventThread(Runnable task) {
        runOnEdt(task);
    }

    public static <T> T callOnUiThread(Callable<T> task) {
        return callOnEdt(task);
    }

    // ---- layout and panels

    public static String layoutInsets(Enum<?> side) {
        return insetsConstraint(side);
    }

    public static String layout(Enum<?> position) {
        return insetsConstraint(position);
    }

    public static String htmlPrefix(int width) {
        return "<html>" + SwingUtils.htmlDivWithWidth(width).replace("</html>", "");
    }

    public static String getIconHtml(Icon icon) {
        return iconHtml(icon);
    }

    public static void setGroupTitle(JComponent component, String title) {
        setTitledBorder(component, title);
    }

    public static void setGroupTitle(JComponent component, String title, String description) {
        setTitledBorder(component, title, description);
    }

    public static JPanel createGroupPanel(String title) {
        return createTitledPanel(title);
    }

    public static JPanel createHintedPanel(String title, String description) {
        return createTitledPanel(title, description);
    }

    public static void addSectionTitle(JComponent component, String title) {
        setTitledBorder(component, title);
    }

    public static void addTitledSeparator(JComponent component, String title) {
        setTitledBorder(component, title);
    }

    public static void addTitleWithHint(JComponent component, String title, String hint) {
        setTitledBorder(component, title, hint);
    }

    public static JLabel createHeader(JLabel label) {
        return makeBold(label);
    }

    public static void styleAsPanel(JComponent component) {
        component.setBackground(getPanelBackground());
        makeTransparentIfStyled(component);
    }

    public static void applyPanelStyle(JComponent component) {
        styleAsPanel(component);
    }

    public static void styleButton(AbstractButton button) {
        resetButtonStyle(button);
    }

    public static void applyButtonStyle(AbstractButton button) {
        resetButtonStyle(button);
    }

    public static <T extends JComboBox<?>> T configureCombo(T comboBox) {
        return applyComboBoxStyle(comboBox);
    }

    /**
     * A row with the first component in front of the second, linked to it.
     */
    public static JPanel createLabeledRow(Component label, JComponent component) {
        return createRow(label, component);
    }

    public static int getFillerSize() {
        return SwingUtils.LARGE_GAP;
    }

    /**
     * A strut of the given width that is visible only while the component is.
     */
    public static Component createFiller(int width, Component component) {
        Component filler = Box.createRigidArea(new Dimension(width, 0));
        return linkVisibility(filler, component);
    }

    // ---- enabled states

    public static <T extends JComponent> T linkEnabled(T component, JComponent source) {
        return bindEnabled(component, source);
    }

    public static <T extends JComponent> T followEnabled(T component, JComponent source) {
        return bindEnabled(component, source);
    }

    public static <T extends JComponent> T bindComponentEnabled(T component, JComponent source) {
        return bindEnabled(component, source);
    }

    public static <T extends JComponent> T createDependent(T component, JComponent source) {
        return bindEnabled(component, source);
    }

    public static <T extends JComponent> T makeDependent(T component, JComponent source) {
        return bindEnabled(component, source);
    }

    /**
     * The component is enabled while the condition holds.
     */
    public static <T extends JComponent> T enableIf(T component, SegmentedSelector.Condition condition) {
        return bindEnabled(component, condition, true, false);
    }

    /**
     * The component is enabled as given for the two states of the condition, and follows it.
     */
    public static <T extends JComponent> T bindEnabled(T component, SegmentedSelector.Condition condition, boolean whenMet, boolean whenNotMet) {
        Runnable update = () -> component.setEnabled(condition.isMet() ? whenMet : whenNotMet);
        condition.addListener(update);
        update.run();
        return component;
    }
}
