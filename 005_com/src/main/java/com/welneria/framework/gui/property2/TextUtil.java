package com.welneria.framework.gui.property2;

public class TextUtil {

	private TextUtil() {
		// don't construct
	}
	
	/**
	 * If the text contains multiple lines, return the first non blank line of text
	 * followed by " [...]".
	 */
	public static String firstLine( String text ) {
		// Text without a newline yields one element and is returned unchanged, even if it is
		// blank.
		String[] lines = text.split( "\n" ); //$NON-NLS-1$
		if ( lines.length == 1 ) {
			return lines[0];
		}
		for ( String line : lines ) {
			if ( line.trim().length() > 0 ) {
				return line + " [...]"; //$NON-NLS-1$
			}
		}
		// Reached only when every line is blank.
		return ""; //$NON-NLS-1$
	}
}
