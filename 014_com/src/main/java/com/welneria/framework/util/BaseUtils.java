package com.welneria.framework.util;

/**
 * Basic string helpers shared by StringUtils and the command-line tools.
 */
public class BaseUtils {

	protected BaseUtils() {
	}

	/** Whether s is a legal Java identifier: not empty, a Java letter first, then Java letters or digits. */
	public static boolean isJavaIdentifier(String s) {
		if (s == null || s.isEmpty() || !Character.isJavaIdentifierStart(s.charAt(0)))
			return false;
		for (int i = 1; i < s.length(); i++) {
			if (!Character.isJavaIdentifierPart(s.charAt(i)))
				return false;
		}
		return true;
	}

	/** Cuts s to at most width characters, ending it with "..." when it was cut. */
	public static String fitToWidth(String s, int width) {
		if (s.length() <= width)
			return s;
		if (width <= 3)
			return s.substring(0, width);
		return s.substring(0, width - 3) + "...";
	}

	/**
	 * Wraps s at word boundaries into lines of at most width characters (a longer word gets a line
	 * of its own); every line starts with indent. Lines are separated by the line separator.
	 */
	public static String wrapIndented(String s, int width, String indent) {
		StringBuilder result = new StringBuilder();
		StringBuilder line = new StringBuilder();
		for (String word : s.trim().split("\\s+")) {
			if (line.length() > 0 && indent.length() + line.length() + 1 + word.length() > width) {
				appendLine(result, indent, line);
				line.setLength(0);
			}
			if (line.length() > 0)
				line.append(' ');
			line.append(word);
		}
		appendLine(result, indent, line);
		return result.toString();
	}

	private static void appendLine(StringBuilder result, String indent, CharSequence line) {
		if (result.length() > 0)
			result.append(System.lineSeparator());
		result.append(indent).append(line);
	}
}
