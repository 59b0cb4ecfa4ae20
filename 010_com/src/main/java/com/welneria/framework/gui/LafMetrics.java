/*
 * Central store of pixel measurements and colors derived from the current Swing look and feel.
 * Most sizes are measured by building throwaway sample components and reading their preferred
 * sizes. The static initializer runs initMetrics once and also registers it as a
 * ComponentConfigurer refresh task, so the values can be measured again later. Getters only return
 * cached statics, so a value is as current as the last initMetrics run. Colors are fixed values,
 * two-color LightOrDarkColor pairs, or lazy colors built from UIManager keys.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.laf.LafHelper;
import com.formdev.flatlaf.util.UIScale;
import com.install4j.runtime.beans.LazyColor;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.install4j.runtime.beans.LightOrDarkColor;
import com.jidesoft.editor.DefaultSettings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.basic.BasicRadioButtonUI;

public class LafMetrics {

    /**
     * The int and Dimension statics below are written only by initMetrics and read through the
     * getters.
     */
    private static int radioWidth;
    private static int checkBoxWidth;
    private static int buttonHeight;
    private static int iconButtonHeight;
    private static int comboHeight;
    private static int textFieldHeight;
    private static int labelHeight;
    private static int iconHeight;
    private static int charWidth;

    /**
     * This color is built from the UIManager key TextField.background rather than a fixed RGB
     * value.
     */
    private static final Color textFieldBackground = new LazyUiManagerColor("TextField.background", true);

    private static Dimension largeSize;
    private static Dimension mediumSize;
    private static Dimension smallSize;
    private static int tableRowHeight;
    private static int labelGap;
    private static int rowHeight;
    private static int toggleGap;
    /**
     * In each LightOrDarkColor pair, the first color is the lighter shade and the second the
     * darker one.
     */
    private static final Color enabledOkColor = new LightOrDarkColor(new Color(204, 255, 204), new Color(57, 114, 57));
    private static final Color errorColor = new LightOrDarkColor(new Color(255, 204, 204), new Color(145, 66, 66));
    private static final Color infoColor = new LightOrDarkColor(new Color(204, 218, 255), new Color(57, 80, 114));
    private static final Color warningColor = new LightOrDarkColor(new Color(255, 252, 204), new Color(145, 141, 66));
    private static final Color disabledColor = new LightOrDarkColor(new Color(204, 204, 204), new Color(122, 122, 122));
    private static final Color neutralColor = new LightOrDarkColor(new Color(235, 235, 235), new Color(90, 90, 90));
    /**
     * When this supplier runs, it returns the Table.gridColor UI color under a dark look and feel
     * and controlHighlight otherwise.
     */
    private static final Color gridColor = new LazyColor(() -> {
        if (LafHelper.isDarkLaf()) {
            return GuiUtils.getUiColor("Table.gridColor");
        }
        return GuiUtils.getUiColor("controlHighlight");
    });
    private static final Color panelColor = new Color(0x589DF6);
    private static final Color redColor = new Color(0xFF6464);
    private static final Color labelColor = new LightOrDarkColor(new Color(80, 80, 80), new Color(140, 140, 140));
    /**
     * Static fields are set in the order they are written, and redColor is declared above this
     * line. If redColor were moved below, getRedColor would still be null at this point.
     */
    private static final Color alertColor = new LightOrDarkColor(new Color(210, 0, 0), getRedColor());
    private static final Color grayColor = new Color(128, 128, 128);
    private static final Color selectionColor = new LightOrDarkColor(new Color(0xE3EEF6), new Color(0x3F4C56));


    static {
        // initMetrics is registered for refreshes and also called at once, so every getter has a
        // value as soon as the class is loaded.
        ComponentConfigurer.addRefreshTask(LafMetrics::initMetrics);
        initMetrics();
    }

    /**
     * For Basic radio and check box UIs, this is the offset where the text begins: default icon
     * width plus icon-text gap plus left border inset. For example, 13 + 4 + 2 = 19. Other UIs
     * fall back to the whole preferred width.
     */
    private static int radioButtonWidth(JToggleButton button) {
        ButtonUI ui = button.getUI();
        if (ui instanceof BasicRadioButtonUI) {
            return ((BasicRadioButtonUI) ui).getDefaultIcon().getIconWidth() + button.getIconTextGap() + borderLeftInset(button);
        } else {
            return button.getPreferredSize().width;
        }
    }

    /**
     * A component without a border counts as a zero inset.
     */
    private static int borderLeftInset(JComponent c) {
        Border border = c.getBorder();
        if (border != null) {
            return border.getBorderInsets(c).left;
        }
        return 0;
    }

    private static void initMetrics() {
        radioWidth = radioButtonWidth(new JRadioButton());
        checkBoxWidth = radioButtonWidth(new JCheckBox());
        // Only this height goes through GuiUtils.unscaleInt. The other heights here are kept as
        // measured.
        buttonHeight = GuiUtils.unscaleInt(new JButton(" ").getPreferredSize().height);
        BlankIcon icon = new BlankIcon(16, 16);
        iconButtonHeight = new JButton(icon).getPreferredSize().height;
        // The sample combo renders an icon, so the measured height leaves room for one.
        comboHeight = new SampleComboBox().getPreferredSize().height;
        textFieldHeight = new JTextField(" ").getPreferredSize().height;
        labelHeight = new JLabel(" ").getPreferredSize().height;
        // This reads labelHeight through getLabelHeight, so it must stay after the line that sets
        // labelHeight. The result is the larger of label height minus a scaled 2 and a label
        // holding a 16x16 blank icon.
        iconHeight = Math.max(getLabelHeight() - GuiUtils.scaleInt(2), new JLabel(new BlankIcon(16, 16)).getPreferredSize().height);
        // Width of the character 'x' in the look and feel's Label.font.
        charWidth = new JLabel().getFontMetrics(UIManager.getFont("Label.font")).charWidth('x');
        largeSize = new Dimension(GuiUtils.scaleInt(40), GuiUtils.scaleInt(40));
        mediumSize = new Dimension(GuiUtils.scaleInt(30), GuiUtils.scaleInt(30));
        smallSize = new Dimension(GuiUtils.scaleInt(37), GuiUtils.scaleInt(30));
        // The table row height is at least JTable's default and at least the Table.font size plus
        // a scaled 4.
        tableRowHeight = Math.max(new JTable().getRowHeight(), UIManager.getFont("Table.font").getSize() + GuiUtils.scaleInt(4));
        labelGap = labelHeight + GuiUtils.scaleInt(2);
        // The row height is label height plus 4, rounded up to a multiple of 4. A label height of
        // 17 gives 21 and then 24, while 16 gives 20 and stays at 20.
        rowHeight = labelHeight + 4;
        if (rowHeight % 4 > 0) {
            rowHeight += 4 - (rowHeight % 4);
        }

        BlankIcon toggleIcon = new BlankIcon(24, 24);
        // This is the extra height a toggle button with a 24x24 icon needs over a plain button
        // with the same icon, never below 0.
        toggleGap = Math.max(0, new JToggleButton(toggleIcon).getPreferredSize().height - new JButton(toggleIcon).getPreferredSize().height);

        // The 12-point size is multiplied by the user scale factor and truncated, so a factor of
        // 1.5 gives 18. The font is set as the JIDE editor default.
        final Font font = new Font("Monospaced", Font.PLAIN, (int) (12 * UIScale.getUserScaleFactor()));
        DefaultSettings.getDefaults().setFont(font);
    }

    /**
     * The user scale in sixths: 6 at 100%, 9 at 150%.
     */
    public static int getScale() {
        // Math.round handles in-between factors, so 125% gives 7.5, which rounds to 8.
        return Math.round(6 * UIScale.getUserScaleFactor());
    }

    public static Color getGridColor() {
        return gridColor;
    }

    public static CompoundBorder getDefaultBorder() {
        return getBorder(0);
    }

    public static CompoundBorder getBorder(int vertical) {
        // The look and feel's text field border sits outside, with empty padding inside it: the
        // given vertical amount at top and bottom and 5 at left and right.
        return BorderFactory.createCompoundBorder(UIManager.getBorder("TextField.border"),
                GuiUtils.createEmptyBorder(vertical, 5, vertical, 5));
    }

    /**
     * Used only to measure a combo box height in initMetrics.
     */
    private static class SampleComboBox extends JComboBox<String> {
        public SampleComboBox() {
            super(new String[]{"Test"});
            setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    // super sets the text and selection colors, and the icon is forced afterwards
                    // so every cell carries it.
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    setIcon(Icons.addIconSmall);
                    return this;
                }
            });
        }
    }


    public static int getRadioWidth() {
        return radioWidth;
    }

    public static int getCheckBoxWidth() {
        return checkBoxWidth;
    }

    public static int getButtonHeight() {
        return buttonHeight;
    }

    public static int getIconButtonHeight() {
        return iconButtonHeight;
    }

    public static int getComboHeight() {
        return comboHeight;
    }

    public static int getTextFieldHeight() {
        return textFieldHeight;
    }

    public static int getLabelHeight() {
        return labelHeight;
    }

    public static int getIconHeight() {
        return iconHeight;
    }

    public static int getCharWidth() {
        return charWidth;
    }

    public static Color getTextFieldBackground() {
        return textFieldBackground;
    }

    public static Color getEnabledOkColor() {
        return enabledOkColor;
    }

    public static Color getErrorColor() {
        return errorColor;
    }

    public static Color getInfoColor() {
        return infoColor;
    }

    public static Color getWarningColor() {
        return warningColor;
    }

    public static Color getDisabledColor() {
        return disabledColor;
    }

    public static Color getNeutralColor() {
        return neutralColor;
    }

    public static Color getPanelColor() {
        return panelColor;
    }

    public static Color getRedColor() {
        return redColor;
    }

    public static Dimension getLargeSize() {
        return largeSize;
    }

    public static Dimension getMediumSize() {
        return mediumSize;
    }

    public static Dimension getSmallSize() {
        return smallSize;
    }

    public static Color getLabelColor() {
        return labelColor;
    }

    public static Color getAlertColor() {
        return alertColor;
    }

    public static Color getGrayColor() {
        return grayColor;
    }

    public static int getTableRowHeight() {
        return tableRowHeight;
    }

    public static int getLabelGap() {
        return labelGap;
    }

    public static int getToggleGap() {
        return toggleGap;
    }

    public static Color getSelectionColor() {
        return selectionColor;
    }

    /**
     * Returns the row height rounded to a multiple of 4, not tableRowHeight.
     */
    public static int getRowHeight2() {
        return rowHeight;
    }

}
