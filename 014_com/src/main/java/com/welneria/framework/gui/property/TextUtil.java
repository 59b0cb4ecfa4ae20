/*
 * Reduces multi-line text to a one-line summary.
 */
package com.welneria.framework.gui.property;

public class TextUtil {

	private TextUtil() {}

	/**
	 * A single line is returned unchanged. "abc\n" also counts as one line, since split drops
	 * trailing empty strings. "\nfoo\nbar" gives "foo [...]", and text made only of blank lines
	 * gives "".
	 */
	public static String summarize(String text) {
		String[] lines = text.split("\n");
		if (lines.length == 1) {
			return lines[0];
		}
		for (String line : lines) {
			if (line.trim().length() > 0) {
				return line + " [...]";
			}
		}
		return "";
	}

}
