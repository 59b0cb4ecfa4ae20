/*
 * Static helpers that style a JIDE labeled filter field so it looks like a regular text field in
 * the current look and feel. The hint label is overlaid on the west side of the inner text field,
 * and the reset button gets a plain Basic UI. The border reports focus from the inner field, and
 * the field backgrounds match text fields. installFilterField sets the reset icons, runs
 * applyStyle and styles the field's label. paintBackground and the height helpers are for code
 * that paints or sizes the wrapper itself.
 */
package com.welneria.framework.gui;

import com.formdev.flatlaf.ui.FlatBorder;
import com.formdev.flatlaf.ui.FlatTextBorder;
import com.jidesoft.grid.QuickFilterField;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.LabeledTextField;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicButtonUI;

public class FilterFieldUtils {
    public static void installFilterField(QuickFilterField filterField, JLabel filterLabel) {
        filterField.setResetIcon(FilterIcons.resetIcon);
        filterField.setResetRolloverIcon(FilterIcons.resetRolloverIcon);
        final LabeledTextField wrapper = filterField;
        applyStyle(wrapper, filterLabel);
        SearchField.styleLabel(filterField.getLabel());
    }

    public static void applyStyle(final LabeledTextField wrapper, JLabel filterLabel) {
        ((DefaultOverlayable) wrapper.getTextField().getClientProperty("Overlayable.overlayable")).setOverlayLocation(filterLabel, SwingConstants.WEST);
        // A text cursor over the overlaid hint label keeps it feeling like part of the input area.
        filterLabel.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        final AbstractButton resetButton = wrapper.getButton();
        if (resetButton != null) {
            // Skipped when the wrapper has no reset button. The lambda swaps the button's UI for a
            // plain BasicButtonUI.
            ComponentConfigurer.addListenerAndNotify(resetButton, component -> component.setUI(new BasicButtonUI()));
        }
        // The minimum is 100 pixels wide and as tall as the measured text field height from
        // LafMetrics.
        wrapper.setMinimumSize(new Dimension(100, LafMetrics.getTextFieldHeight()));
        // The border from createBorder asks the inner text field whether it has focus, so the
        // wrapper must repaint on each focus change to redraw its focus state.
        wrapper.getTextField().addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                wrapper.repaint();
            }

            @Override
            public void focusLost(FocusEvent e) {
                wrapper.repaint();
            }
        });
        // The outer border comes from createBorder. The inner empty border is the look and feel's
        // TextField.margin, so content is inset just as in a plain text field.
        ComponentConfigurer.addListenerAndNotify(wrapper, component ->
    component.setBorder(BorderFactory.createCompoundBorder(createBorder(component), new EmptyBorder(UIManager.getInsets("TextField.margin")))));
        // The wrapper is left non-opaque, and paintBackground fills only the area inside the
        // border insets.
        wrapper.setOpaque(false);
        wrapper.setBackground(LafMetrics.getTextFieldBackground());
        if (resetButton != null) {
            resetButton.setBackground(LafMetrics.getTextFieldBackground());
        }
        final JLabel label = wrapper.getLabel();
        if (label != null) {
            label.setBackground(LafMetrics.getTextFieldBackground());
        }
    }

    private static Border createBorder(LabeledTextField wrapper) {
        final Border filterFieldBorder = UIManager.getBorder("TextField.border");
        // Under FlatLaf, a FlatTextBorder is returned whose focus test looks at the inner text
        // field, since the wrapper itself does not hold focus. Other borders are returned
        // unchanged.
        if (filterFieldBorder instanceof FlatBorder) {
            return new FlatTextBorder() {
                @Override
                protected boolean isFocused(Component c) {
                    return wrapper.getTextField().hasFocus();
                }
            };
        }
        return filterFieldBorder;
    }

    public static void paintBackground(Graphics g, LabeledTextField wrapper) {
        // Disabled fields get no fill, so whatever lies behind the non-opaque wrapper shows
        // through.
        if (wrapper.getTextField().isEnabled()) {
            g.setColor(LafMetrics.getTextFieldBackground());
            // The insets come from the text field border measured against the wrapper. For a
            // 200x30 wrapper with 2-pixel insets on every side, this fills 196x26 starting at
            // (2,2).
            final Insets insets = UIManager.getBorder("TextField.border").getBorderInsets(wrapper);
            g.fillRect(insets.left, insets.top,
                    wrapper.getWidth() - insets.left - insets.right,
                    wrapper.getHeight() - insets.top - insets.bottom);
        }
    }

    /**
     * This and withFieldHeightAlt give identical results.
     */
    public static Dimension withFieldHeight(Dimension size) {
        return setFieldHeight(size);
    }

    public static Dimension withFieldHeightAlt(Dimension size) {
        return setFieldHeight(size);
    }

    private static Dimension setFieldHeight(Dimension size) {
        // The given Dimension is changed in place and returned, with its width kept. A measured
        // text field height of 24 makes the height 26.
        size.height = LafMetrics.getTextFieldHeight() + 2;
        return size;
    }

    public static boolean isFocused2(LabeledTextField wrapper) {
        // This is the same focus test the FlatLaf border in createBorder uses.
        return wrapper.getTextField().hasFocus();
    }

}
