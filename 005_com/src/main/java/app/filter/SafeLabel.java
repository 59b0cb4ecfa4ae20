package app.filter;

import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JToolTip;

/**
Label which does not let a ClassCastException propagate from setting its
text or painting when its current text, as returned by {@link #getText()},
is tip text:
- if the text is tip text, suppress the exception
- otherwise, rethrow the exception
*/
class SafeLabel extends JLabel {
	/**
	Sets the text, suppressing a ClassCastException if the current
	text is tip text.
	@param text the textual substance of the label
	*/
	public void setText(String text) {
		try {
			// On failure, whether to suppress is decided by the text already held, not by the new
			// text.
			super.setText(text);
		}
		catch (ClassCastException error) {
			boolean hide = false;
			try {
				// If the check itself throws ClassCastException, that exception propagates in
				// place of the original.
				hide = isTipText(getText());
			}
			catch (ClassCastException e) {
				// double-trouble
				throw e;
			}
			// rethrow unless the text is tip text
			if (hide == false)
				throw error;
		}
	}

	protected void paintComponent(Graphics g) {
		try {
			// Painting applies the same rule as setText.
			super.paintComponent(g);
		}
		catch (ClassCastException error) {
			boolean hide = false;
			try {
				hide = isTipText(getText());
			}
			catch (ClassCastException e) {
				// double-trouble
				throw e;
			}
			// rethrow unless the text is tip text
			if (hide == false)
				throw error;
		}
	}

	public JToolTip createToolTip() {
		// Tool tips are SafeToolTips bound to this label.
		JToolTip tip = new SafeToolTip ();
		tip.setComponent(this);
		return tip;
	}

	private static boolean isTipText(String text) {
		return SafeToolTip.isTipText(text);
	}
}
