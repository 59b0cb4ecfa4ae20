package app.filter;

import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JToolTip;
import javax.swing.table.DefaultTableCellRenderer;

/**
Table cell renderer which, when setting its text or painting raises a
ClassCastException, suppresses that exception if the current text is
tip text and rethrows it otherwise. Its tool tips are {@link SafeToolTip}s.
*/
class SafeTableCellRenderer extends DefaultTableCellRenderer {
	public void setText (String text) {
		try {
			super.setText(text);
		}
		catch (ClassCastException error) {
			// Whether to suppress depends on the text already held, not on the argument.
			boolean suppressExceptions = false;
			try {
				// If the tip-text check itself throws, that exception replaces the original one.
				suppressExceptions = isTipText(getText());
			}
			catch (ClassCastException e) {
				// a secondary exception
				throw e;
			}
			
			if (suppressExceptions == false)
				throw error;
		}
	}

	/**
	 * Painting follows the same rule as setText.
	 */
	protected void paintComponent (Graphics g) {
		try {
			super.paintComponent(g);
		}
		catch (ClassCastException error) {
			boolean suppressExceptions = false;
			try {
				suppressExceptions = isTipText(getText());
			}
			catch (ClassCastException e) {
				// a secondary exception
				throw e;
			}
			
			if (suppressExceptions == false)
				throw error;
		}
	}

	public void setFont (Font font) {
		super.setFont (font);
	}

	/**
	 * Tool tips are SafeToolTips bound to this renderer.
	 */
	public JToolTip createToolTip () {
		JToolTip tip = new SafeToolTip ();
		tip.setComponent (this);
		return tip;
	}

	static boolean isTipText (String text) {
		return SafeToolTip.isTipText(text);
	}
}
