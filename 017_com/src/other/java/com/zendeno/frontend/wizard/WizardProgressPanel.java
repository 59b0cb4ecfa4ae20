/*
 * Progress overlay for the wizard: a horizontal separator above a progress display. Its height is
 * worked out once when it is built. positionAbove places it directly above a given area with the
 * same width. Message, detail, percent and indeterminate state all go to the one progress display.
 */
package com.zendeno.frontend.wizard;

import com.uikit.swing.component.ProgressDisplay;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class WizardProgressPanel extends JPanel {
	private ProgressDisplay progressBar = new ProgressDisplay(true);
	private int height;

	public WizardProgressPanel() {
		setLayout(new BorderLayout());
		
		JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
		separator.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
		add(separator, BorderLayout.NORTH);

		add(progressBar, BorderLayout.CENTER);

		Insets insets = getInsets();
		// The height is fixed here from the preferred sizes at construction and is not updated if
		// those sizes change later.
		height =
			getHeightOf(separator) +
			getHeightOf(progressBar) +
			insets.top + insets.bottom;
	}

	private int getHeightOf(JComponent comp) {
		Insets insets = comp.getInsets();
		return comp.getPreferredSize().height + insets.top + insets.bottom;
	}

	public void setMessage(String message) {
		progressBar.setMessage(message);
	}

	public void setDetail(String detail) {
		progressBar.setDetail(detail);
	}

	public void setProgress(int progress) {
		progressBar.setPercent(progress);
	}

	public void setIndeterminate(boolean b) {
		progressBar.setIndeterminate(b);
	}

	public void positionAbove(Rectangle bounds) {
		Rectangle r = new Rectangle();
		r.width = bounds.width;
		r.height = height;
		r.x = bounds.x;
		// For example, bounds at y = 100 with a computed height of 40 put the panel at y = 60,
		// ending right where the bounds start.
		r.y = bounds.y - height;
		setBounds(r);
	}
}
