/*
 * Applies look-and-feel specific styling to JIDE LabeledTextField and QuickFilterField components,
 * with most changes only under the dark look and feel. Callers style a field once, then route
 * painting, sizing and focus queries through paintFieldBackground, adjustPreferredSize,
 * adjustMinimumSize and isFieldFocused. Outside the dark look and feel, these return their input
 * or the passed-in focus value unchanged.
 */
package com.welneria.framework.gui;

import com.jidesoft.grid.QuickFilterField;
import com.jidesoft.swing.LabeledTextField;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Styles LabeledTextFields.
 */
public class LabeledFieldStyler {
	/**
	 * A single border instance is shared by every quick filter label styled here.
	 */
	private static final EmptyBorder emptyBorder = new EmptyBorder(2, 2, 0, 0);

	public static void styleQuickFilterField(QuickFilterField field, JLabel fieldLabel) {
		field.setResetIcon(FieldDecorations.RESET_ICON);
		styleLabeledField(field, fieldLabel);
		FieldDecorations.decorate(field.getLabel());
		field.getLabel().setBorder(emptyBorder);
	}
	
	public static void styleLabeledField(LabeledTextField field, JLabel fieldLabel) {
		fieldLabel.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		AbstractButton viewButton = field.getButton();

		if (viewButton != null) {
			// Replaces the look-and-feel button UI with Swing's basic one.
			viewButton.setUI(new BasicButtonUI());
		}

        if (GuiUtils.isDarkLookAndFeel()) {
        	fieldLabel.setBorder(BorderFactory.createEmptyBorder(2, 2, 0, 0));
        	field.setMinimumSize(new Dimension(100, UiConstants.textFieldHeight));
        	
        	// Repaints the outer field whenever the inner text field gains or loses focus, since
        	// isFieldFocused reads the inner field's focus.
        	field.getTextField().addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
					field.repaint();
				}

				@Override
				public void focusLost(FocusEvent e) {
				    field.repaint();
				}
        	});
        	
        	field.setBorder(BorderFactory.createCompoundBorder(UIManager.getBorder("TextField.border"), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        }

		// Transparent so that, under the dark theme, the fill from paintFieldBackground shows
		// through.
		field.setOpaque(false);
		
        if (GuiUtils.isDarkLookAndFeel()) {
    		field.setBackground(UiConstants.fieldBackground);

    		if (viewButton != null) {
    			viewButton.setBackground(UiConstants.fieldBackground);
    			viewButton.setOpaque(true);
    		}
    		
    		JLabel innerLabel = field.getLabel();
    		
    		if (innerLabel != null) {
    			innerLabel.setBackground(UiConstants.fieldBackground);
    			innerLabel.setOpaque(true);
    		}
        }
	}
	
	public static void paintFieldBackground(Graphics g, LabeledTextField field) {
        if (field.getTextField().isEnabled() && GuiUtils.isDarkLookAndFeel()) {
    		g.setColor(UiConstants.fieldBackground);	
    		Insets insets = field.getBorder().getBorderInsets(field);
    		// Fills inside the border insets grown by one pixel per side, e.g. a 120x26 field with
    		// insets of 3 gets a 116x22 rectangle at (2, 2).
    		g.fillRect(insets.left - 1, insets.top - 1,
    			field.getWidth() - insets.left - insets.right + 2,
    			field.getHeight() - insets.top - insets.bottom + 2);
        }
	}
	
	public static Dimension adjustPreferredSize(Dimension dim) {
		return applyFieldHeight(dim);
	}
	
	public static Dimension adjustMinimumSize(Dimension dim) {
		return applyFieldHeight(dim);
	}
	
	private static Dimension applyFieldHeight(Dimension dim) {
		if (GuiUtils.isDarkLookAndFeel()) {
			// Mutates and returns the same Dimension, e.g. a text field height of 24 gives 26.
			dim.height = UiConstants.textFieldHeight + 2;
		}
		
		return dim;
	}

	public static boolean isFieldFocused(LabeledTextField field, boolean lafFactor) {
		if (GuiUtils.isDarkLookAndFeel()) {
			return field.getTextField().hasFocus();
		}
		else {
			return lafFactor;
		}
	}
}
