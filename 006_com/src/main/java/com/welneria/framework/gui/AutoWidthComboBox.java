/*
 * Editable string combo box whose popup is exactly as wide as the combo and lines up with its left
 * edge on screen. customizePopup sets the width and calculatePopupLocation sets the x position.
 */
package com.welneria.framework.gui;

import com.jidesoft.combobox.ListComboBox;
import com.jidesoft.popup.JidePopup;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.MutableComboBoxModel;
import javax.swing.border.Border;

public class AutoWidthComboBox extends ListComboBox {
	public AutoWidthComboBox(MutableComboBoxModel model) {
		super(model, String.class);
		setEditable(true);
		setHidePopupOnListDataChanged(false);
		setPopupVolatile(true);
	}

	protected void customizePopup(JidePopup popup) {
		super.customizePopup(popup);
		// Clearing the preferred size first lets the popup report its natural size, and that
		// height is kept.
		popup.setPreferredSize(null);
		Dimension newSize = popup.getPreferredSize();
		newSize.width = getWidth();
		Border b = popup.getPopupBorder();
		if (b != null) {
			// The border insets are subtracted so that the popup's outer width, border included,
			// equals the combo's width: a 200-pixel combo with 1-pixel left and right insets gives
			// 198.
			Insets i = b.getBorderInsets(_popupPanel);
			newSize.width -= i.left + i.right;
		}
		popup.setPreferredSize(newSize);
		popup.setResizable(false);
	}

	@Override
	protected Point calculatePopupLocation() {
		Point p = super.calculatePopupLocation();
		p.x = this.getLocationOnScreen().x;
		return p;
	}

}
