package com.welneria.framework.gui;

import com.welneria.framework.util.PathTruncator;
import com.welneria.framework.util.Platform;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;

import javax.swing.JLabel;

/**
 * Label that truncates path strings to fit the allotted width.
 */
public class PathLabel extends JLabel {
	
	private String text;
	
	public PathLabel() {
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent evt) {
				// Recomputes the truncation on every resize, so a wider label shows more of the
				// stored full text.
				updateText();
			}
		});
	}
	
	/** Sets the label text.  
	 *  If text is a path, it will be appropriately truncated to fit the current width of the JLabel.
	 *  The full text will be restored when the width increases.
	 */
	@Override
	public void setText(String text) {
		this.text = text;
		updateText();
	}

	private void updateText() {
		// A null text is shown as an empty label.
		if (text != null) {
			if (isPath(text)) {
				super.setText(ellipsizePath(new File(text), getWidth()));
			} else {
				super.setText(text);
			}
		} else {
			super.setText("");
		}
	}
	
	private boolean isPath(String text) {
		if (Platform.isWindows()) {
			// On Windows, only drive-letter paths such as C:\... count as paths. Elsewhere, only
			// absolute paths starting with "/" do.
			return text.matches("^[a-zA-Z]:\\\\.*");
		} else {
			return text.startsWith("/");
		}
	}
	
	/**
	 * Binary search for the longest truncation of the path that fits into the given maximum width.
	 */
	private String ellipsizePath(File path, int maxWidth) {
		// This relies on longer truncations never measuring narrower. For a 40-character path, the
		// first candidate is length 20, then 30 or 9 depending on fit. If no length fits, the full
		// path is kept.
		int i = 0;
		int j = path.getPath().length();
		String candidate = path.getPath();
		while (i <= j) {
			int x = (i + j) / 2;
			String truncated = PathTruncator.truncate(path, x);
			if (measureWidth(truncated) <= maxWidth) {
				candidate = truncated;
				i = x + 1;
			} else {
				j = x - 1;
			}
		}
		return candidate;
	}

	private int measureWidth(String text) {
		return getFontMetrics(getFont()).stringWidth(text);
	}

}
