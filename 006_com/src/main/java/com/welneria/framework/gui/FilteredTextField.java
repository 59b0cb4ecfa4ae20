/*
 * Text field whose typed characters are checked by a MaxLengthKeyListener that reads this field's
 * package-visible settings: an allowed character range (digits by default), optional '.' and '_',
 * and a length cap.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.undo.UndoTextField;

public class FilteredTextField extends UndoTextField {
	char minChar = '0';
	char maxChar = '9';
	boolean allowDecimal = false;
	boolean allowUnderscore = false;
	/**
	 * Permits '.' only while the text holds none, whereas allowDecimal permits any number of dots.
	 */
	boolean allowSingleDecimal = false;

	public FilteredTextField(int maxLength) {
		setText(" ");
		// The preferred width comes from the column count, one more than the cap, and is then
		// fixed as the minimum size.
		setColumns(maxLength + 1);
		setMinimumSize(getPreferredSize());
		this.addKeyListener(new MaxLengthKeyListener(this, maxLength));
	}

	public char getMinChar() {
		return minChar;
	}

	public void setMinChar(char minChar) {
		this.minChar = minChar;
	}

	public char getMaxChar() {
		return maxChar;
	}

	public void setMaxChar(char maxChar) {
		this.maxChar = maxChar;
	}

	public boolean isAllowDecimal() {
		return allowDecimal;
	}

	public void setAllowDecimal(boolean allowDecimal) {
		this.allowDecimal = allowDecimal;
	}

	public boolean isAllowUnderscore() {
		return allowUnderscore;
	}

	public void setAllowUnderscore(boolean allowUnderscore) {
		this.allowUnderscore = allowUnderscore;
	}

	public void setAllowSingleDecimal(boolean allowSingleDecimal) {
		this.allowSingleDecimal = allowSingleDecimal;
	}

}
