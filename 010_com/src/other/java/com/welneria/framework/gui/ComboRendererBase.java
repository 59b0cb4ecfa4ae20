/*
 * A list cell renderer for combo boxes that shows each item in two StyledLabels, left and right,
 * with subclasses filling them through fillLabels. buildLabels must run before the first render,
 * or the label fields are still null. On every render the left label's width is capped so it fits
 * beside the right label. The available width comes from the list, or, for the combo's displayed
 * value, from the linked combo box.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.laf.CustomStyledLabelUI;
import com.install4j.api.Util;
import com.jidesoft.swing.StyledLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.lang.reflect.Method;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxUI;

import net.miginfocom.swing.MigLayout;

/**
 * List cell renderer that shows each item in two labels.
 */
public abstract class ComboRendererBase extends ListCellBase {

    /**
     * Looked up once through reflection and reused by every instance.
     */
    private static Method rectangleMethod;

    // Reflective access to the combo box UI's area for the current value
    private static Method getRectangleMethod() throws NoSuchMethodException {
        if (rectangleMethod == null) {
            Method method = BasicComboBoxUI.class.getDeclaredMethod("rectangleForCurrentValue");
            method.setAccessible(true);
            rectangleMethod = method;
        }
        return rectangleMethod;
    }

    private StyledLabel leftLabel;
    private StyledLabel rightLabel;

    private JComboBox comboBox;

    protected void buildLabels() {
        leftLabel = createLeftLabel();
        styleLabel(leftLabel);
        rightLabel = createRightLabel();
        styleLabel(rightLabel);

        String layoutConstraints = "nocache, fillx, insets 0";
        // "push" between the two columns pins the right label to the far edge.
        String colConstraints = "[]push[]";
        String rowConstraints = "[]";
        MigLayout layout = new MigLayout(layoutConstraints, colConstraints, rowConstraints);
        setLayout(layout);
        add(leftLabel);
        add(rightLabel, "gapright 10");
    }

    protected abstract void fillLabels(StyledLabel leftLabel, StyledLabel rightLabel, Object item);

    @Override
    public Component getListCellRendererComponent(JList list, Object item, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, item, index, isSelected, cellHasFocus);

        boolean ignoreComponentState = ignoresColorSettings(isSelected, index);
        rightLabel.setIgnoreColorSettings(ignoreComponentState);
        rightLabel.clearStyleRanges();
        // Clearing the size limits first lets getPreferredSize report the new item's natural width
        // before updateWidth caps it again.
        leftLabel.setPreferredSize(null);
        leftLabel.setMaximumSize(null);
        leftLabel.setIgnoreColorSettings(ignoreComponentState);
        leftLabel.clearStyleRanges();
        // Right text is cleared so an item that fills only the left label leaves no text from the
        // previous item.
        rightLabel.setText("");

        fillLabels(leftLabel, rightLabel, item);

        updateWidth(list, index);

        invalidate();

        return this;
    }

    public void setComboBox(JComboBox comboBox) {
        this.comboBox = comboBox;
    }

    protected StyledLabel createRightLabel() {
        return newLabel();
    }

    protected StyledLabel createLeftLabel() {
        return newLabel();
    }

    private static StyledLabel newLabel() {
        // revalidate does nothing, so setting text while rendering triggers no layout requests.
        return new StyledLabel() {
            @Override
            public void revalidate() {
            }
        };
    }

    protected StyledLabel styleLabel(StyledLabel label) {
        label.putClientProperty(CustomStyledLabelUI.RENDERER_PROPERTY, true);
        return label;
    }

    /**
     * Example: left preferred width 300 and getMaxWidth 200 give a target of 200. With a list 250
     * wide and no insets, 250 minus 10 is 240; minus a right label of 50 that leaves 190, and
     * min(300, max(200, 190)) = 200. The left label never grows past its own preferred width, and
     * it keeps at least min(preferred, getMaxWidth) even if the right label then overflows.
     */
    private void updateWidth(JList list, int index) {
        Dimension leftSize = leftLabel.getPreferredSize();

        int targetWidth = Math.min(leftSize.width, getMaxWidth());

        int fixedWidth = getFixedWidth();
        if (fixedWidth == -1) {
            // Index -1 with a linked combo box means the value shown in the closed combo. On macOS
            // that area is estimated as the combo width minus 36; elsewhere BasicComboBoxUI's
            // private current-value rectangle is read. If that reflection fails, fixedWidth stays
            // -1, drops to -11 below, and the left label simply gets the target width.
            if (comboBox == null || index != -1) {
                Insets insets = list.getInsets();
                fixedWidth = list.getWidth() - insets.left - insets.right;
            } else {
                if (Util.isMacOS()) {
                    fixedWidth = comboBox.getWidth() - 36;
                } else {
                    try {
                        Rectangle rc = (Rectangle) getRectangleMethod().invoke(comboBox.getUI());
                        fixedWidth = rc.width;
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // Any measured width is reduced by 10 px; a non-negative value from getFixedWidth
            // skips both the measuring and this reduction.
            fixedWidth -= 10;
        }

        leftSize.width = Math.min(leftSize.width, Math.max(targetWidth, fixedWidth - rightLabel.getPreferredSize().width));

        leftLabel.setPreferredSize(leftSize);
        leftLabel.setMaximumSize(leftSize);
        leftLabel.setSize(leftSize);
    }

    protected int getMaxWidth() {
        return 200;
    }

    protected int getFixedWidth() {
        return -1;
    }

    /**
     * Colors go to both labels, so either hook keeps the left and right labels styled alike.
     */
    @Override
    protected void applyBackground(Color color) {
        leftLabel.setBackground(color);
        rightLabel.setBackground(color);
    }

    @Override
    protected void applyForeground(Color color) {
        leftLabel.setForeground(color);
        rightLabel.setForeground(color);
    }

    @Override
    protected boolean hasComboBox() {
        return comboBox != null;
    }
}
