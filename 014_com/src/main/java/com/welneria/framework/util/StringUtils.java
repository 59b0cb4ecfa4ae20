package com.welneria.framework.util;

import java.awt.FontMetrics;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * String utility class with extra string handling methods.
 */
public class StringUtils extends BaseUtils {
	private static final String INVALID_FILE_CHARS = ":*?\"<>|/\\";

	private StringUtils() {
	}

	/**
	 * Checks if the given version string is greater or equal to some required version numeric string.
	 * @param version The version to inspect.
	 * @param required The "required" version.
	 * @return True if version is greater (numerically) or equal to the required version.
	 * Compares components of the two version parameters.
	 */
	public static boolean isVersionAtLeast(String version, String required) {
		// A version or requirement starting with "@" always counts as satisfied, before any
		// parsing.
		if (version.startsWith("@") || required.startsWith("@")) {
			return true;
		}

		// A trailing "pre" is dropped, so "2.1pre" compares the same as "2.1".
		if (version.endsWith("pre")) {
			version = version.substring(0, version.length() - 3);
		}
		if (required.endsWith("pre")) {
			required = required.substring(0, required.length() - 3);
		}

		// Dots are returned as tokens, so each loop pass reads one number and then skips the dot
		// that follows it.
		StringTokenizer vTok = new StringTokenizer(version, ".", true);
		StringTokenizer rTok = new StringTokenizer(required, ".", true);

		// The shorter version is padded with zeros, so "1.2" equals "1.2.0" and "1.2.1" is at
		// least "1.2".
		while (vTok.hasMoreTokens() || rTok.hasMoreTokens()) {
			int v, r;
			try {
				v = vTok.hasMoreTokens() ? Integer.parseInt(vTok.nextToken()) : 0;
				r = rTok.hasMoreTokens() ? Integer.parseInt(rTok.nextToken()) : 0;
			} catch (NumberFormatException nfe) {
				return false;
			}
			// The first differing component decides: "1.10" is at least "1.9" because 10 > 9
			// numerically.
			if (r > v) {
				return false;
			} else if (r < v) {
				return true;
			}
			if (vTok.hasMoreTokens()) vTok.nextToken();
			if (rTok.hasMoreTokens()) rTok.nextToken();
		}

		// All components are equal, so equal versions count as satisfying the requirement.
		return true;
	}

	/**
	 * Replaces all occurrences of a sub-string within another string.
	 * @param source The source string.
	 * @param target The target substring to replace within the source.
	 * @param replacement The replacement substring.
	 * @return The updated string.
	 */
	public static String replaceAll(String source, String target, String replacement) {
		// The source is returned unchanged when the target is absent. The scan below assumes a
		// non-empty target.
		if (!source.contains(target)) {
			return source;
		}
		int o = 0, c;
		StringBuilder sb = new StringBuilder();
		while ((c = source.indexOf(target, o)) >= 0) {
			sb.append(source.substring(o, c));
			sb.append(replacement);
			// The search resumes after the replaced text, so a match inside the replacement is
			// never rescanned.
			o = c + target.length();
		}
		sb.append(source.substring(o));
		return sb.toString();
	}

	/**
	 * Capitalizes individual words in a string.
	 * @param s String with one or more words.
	 * @return String with individual words capitalized.
	 */
	public static String capitalizeWords(String s) {
		if (s == null) return null;
		// Runs of spaces collapse to one space, and leading and trailing spaces are dropped,
		// because empty tokens are never produced.
		StringTokenizer tok = new StringTokenizer(s, " ");
		StringBuilder sb = new StringBuilder();
		while (tok.hasMoreTokens()) {
			String next = tok.nextToken();
			// Each token has at least one character, so charAt(0) cannot fail.
			sb.append(Character.toUpperCase(next.charAt(0)));
			sb.append(next.substring(1));
			if (tok.hasMoreTokens()) {
				sb.append(' ');
			}
		}
		return sb.toString();
	}

	/**
	 * Uncapitalizes an entire string of space-separated words.
	 * @param s String with one or more words.
	 * @return String with individual words uncapitalized.
	 */
	public static String uncapitalizeWords(String s) {
		if (s == null) return null;
		// As in capitalizeWords, runs of spaces collapse to a single space in the result.
		StringTokenizer tok = new StringTokenizer(s, " ");
		StringBuilder sb = new StringBuilder();
		while (tok.hasMoreTokens()) {
			sb.append(decapitalize(tok.nextToken()));
			if (tok.hasMoreTokens()) {
				sb.append(' ');
			}
		}
		return sb.toString();
	}

	/**
	 * Splits up a string into space-delimited tokens. Spaces are ignored within quotes.
	 * @param s String to process.
	 * @return A list of string tokens.
	 */
	public static List<String> tokenize(String s) {
		List<String> ret = new ArrayList<>();
		addQuotedTokens(ret, s, " ");
		return ret;
	}

	/**
	 * Splits up a string into space-delimited tokens and adds the tokens to a collection.
	 * Spaces are ignored within quotes.
	 * @param c Collection to add resulting tokens.
	 * @param t String to process.
	 */
	public static void addTokens(List<String> c, String t) {
		addQuotedTokens(c, t, " ");
	}

	/**
	 * Parses quoted strings.
	 * @param ret List of tokens to add parsed strings to.
	 * @param input String to parse.
	 * @param seps Separators. Characters (ignored outside quotes). Supports multiple separators (i.e. " .,:").
	 * Quotes are always a separator.
	 */
	public static void addQuotedTokens(List<String> ret, String input, String seps) {
		// Separators and quotes are returned as tokens so the loop can track whether it is inside
		// a quote.
		StringTokenizer tok = new StringTokenizer(input, seps + "\"", true);
		boolean quote = false;
		StringBuilder current = new StringBuilder();
		while (tok.hasMoreTokens()) {
			String t = tok.nextToken();
			if (t.equals("\"")) {

				// A closing quote ends the current token even when it is glued to text, so "a\"b
				// c\"" yields "a" and "b c". An empty quoted string adds nothing.
				if (quote && current.length() > 0) {
					ret.add(current.toString());
					current.setLength(0);
				}
				quote = !quote;
				continue;
			}
			// Matches any single separator character, because each separator token is one
			// character long.
			if (seps.contains(t)) {
				if (quote) {
					current.append(seps);
				} else if (current.length() > 0) {
					ret.add(current.toString());
					current.setLength(0);
				}
				continue;
			}
			current.append(t);
		}
		// An unterminated quote still yields its collected text as the last token.
		if (current.length() > 0) {
			ret.add(current.toString());
		}
	}

	/**
	 * Join the non-null items from a list into a single string with a separator
	 * between each item.
	 * @param l The list to join. Supports mixed-type List&lt;?&gt;.
	 * @param sep The separator.
	 * @return A string of the items separated by the separator.
	 */
	public static String join(List<?> l, String sep) {
		// Null items are skipped with no extra separator, so [a, null, b] joined by "," gives
		// "a,b".
		if (l.isEmpty()) {
			return "";
		}
		Iterator<?> it = l.iterator();
		StringBuilder b = new StringBuilder();
		while (it.hasNext()) {
			Object curr = it.next();
			if (curr != null) {
				// A separator is written only once something has been appended, so leading null
				// items add none.
				if (b.length() > 0) {
					b.append(sep);
				}
				b.append(curr);
			}
		}
		return b.toString();
	}

	/**
	 * Quotes all strings in an array.
	 * @param a Array of strings to quote.
	 * @return Quoted string.
	 */
	public static String quoteAll(String[] a) {
		// A null array gives an empty string instead of failing.
		if (a == null) return "";
		return quoteList(Arrays.asList(a));
	}

	/**
	 * Generates a string of quoted space-separated words. Words are quoted in the returned string.
	 * @param l List of strings to quote.
	 * @return A string of quoted space-separated words.
	 */
	public static String quoteList(List<String> l) {
		StringBuilder sb = new StringBuilder();
		for (String word : l) {
			sb.append('"');
			sb.append(word);
			sb.append('"');
			// Every word, the last included, is followed by a space, so the result ends with a
			// trailing space.
			sb.append(' ');
		}
		return sb.toString();
	}

	/**
	 * Decapitalizes a string. Strings shorter than two characters are lowercased; otherwise the first letter
	 * is only lowercased if it is capitalized and the second letter is lower case.
	 * @param s String to decapitalize.
	 * @return The decapitalized string.
	 */
	public static String decapitalize(String s) {
		if (s == null) return null;
		// Strings of length zero or one are lowercased unconditionally, e.g. "A" becomes "a".
		if (s.length() < 2) return s.toLowerCase();
		// Acronym-like starts are kept, e.g. "URL" stays "URL" while "Name" becomes "name".
		if (Character.isUpperCase(s.charAt(0)) && Character.isLowerCase(s.charAt(1))) {
			StringBuilder sb = new StringBuilder();
			sb.append(Character.toLowerCase(s.charAt(0)));
			sb.append(s.substring(1));
			return sb.toString();
		}
		return s;
	}

	/**
	 * Converts the leading capital characters in a string to lowercase.
	 * i.e. TTN => ttn keeping with the convention that a non-capital letter will
	 * start a new word.
	 * @param s String to modify.
	 * @return The string with leading capitals lowercased.
	 */
	public static String decapitalizeLeading(String s) {
		StringBuilder sb = new StringBuilder();
		boolean reachedLower = false;
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			// A capital is lowercased if it is first, or if no lowercase has been seen and the
			// next char is not lowercase. "TTNName" becomes "ttnName": the last N stays because
			// "a" follows it.
			if (Character.isUpperCase(c) && (i == 0 || (i == len - 1 && !reachedLower) || (i < len - 1 && !reachedLower && !Character.isLowerCase(s.charAt(i + 1))))) {
				sb.append(Character.toLowerCase(c));
			} else {
				// Once a non-lowered character is kept, reachedLower stays true and every later
				// character is copied as is.
				reachedLower = true;
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the number of times a character occurs in a string.
	 * @param c Character.
	 * @param s String.
	 * @return The number of times the character occurs in the string.
	 */
	public static int countChar(final char c, final String s) {
		int cnt = 0;
		int pos = -1;
		// Each search starts one past the last hit, so every occurrence is counted once.
		while ((pos = s.indexOf(c, pos + 1)) > -1) {
			cnt++;
		}
		return cnt;
	}

	/**
	 * Ignores everything after dashes or underscores and checks if two release strings xx.xx.xx are at least a
	 * minimum version
	 * @param current The version to check.
	 * @param minimum The minimum version.
	 * @return true if current >= minimum, false otherwise including when a component is not numeric.
	 */
	public static boolean isNumericVersionAtLeast(String current, String minimum) {
		// The "_" suffix is cut only when it is not at index 0, so "_1" stays as it is. Only the
		// current version has its "-" suffix cut.
		if (minimum.indexOf('_') > 0) {
			minimum = minimum.substring(0, minimum.indexOf('_'));
		}
		if (current.indexOf('_') > 0) {
			current = current.substring(0, current.indexOf('_'));
		}

		if (current.indexOf('-') > 0) {
			current = current.substring(0, current.indexOf('-'));
		}
		
		String[] mins = minimum.split("\\.");
		String[] currents = current.split("\\.");

		try {
			// Only the common components are compared, so "1.2" counts as at least "1.2.5".
			for (int i = 0; i < Math.min(mins.length, currents.length); i++) {
				int min = Integer.parseInt(mins[i]);
				int c = Integer.parseInt(currents[i]);
				if (c < min) {
					return false;
				} else if (c > min) {
					return true;
				}
			}
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	/**
	 * Similar to {@link #isNumericVersionAtLeast(String, String)} except it takes an internal version and a minimum
	 * and each may be blank if external and therefore be considered included.
	 * @param external the external or user version (ie app.version) or blank to have assume at least.
	 * @return true if external version &gt;= minimum version, if either are blank you get a free pass.
	 */
	public static boolean isVersionAtLeastTrimmed(String internal, String external) {
		String min = internal.trim();
		String external2 = external.trim();
		// A blank minimum or a blank external version always passes.
		if (min.length() == 0 || external2.length() == 0) {
			return true;
		}
		// The external version is the one checked against the internal minimum.
		return isNumericVersionAtLeast(external2, min);
	}

	/**
	 * Repeats a string N times
	 * @param str String to repeat.
	 * @param times Number of times to repeat the string, i.e. "foo" 2 times will return "foofoo"
	 * @return String repeated N times
	 */
	public static String repeat(String str, int times) {
		StringBuilder ret = new StringBuilder();
		// A zero or negative count gives an empty string.
		for (int i = 0; i < times; i++) {
			ret.append(str);
		}
		return ret.toString();
	}

	/**
	 * Returns the index in a string devoid of case from the specified string devoid of case.
	 * @param s The string to search.
	 * @param sub The string to seek devoid of case.
	 * @return The index, or -1 if not found.
	 */
	public static int indexOfIgnoreCase(String s, String sub, int offset) {
		// Every start position is tried. regionMatchesIgnoreCase rejects positions where sub would
		// run past the end.
		for (int i = offset; i < s.length(); i++) {
			if (regionMatchesIgnoreCase(s, sub, i)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index in a string devoid of case from the specified string devoid of case.
	 * @param s The string to search.
	 * @param sub The string to seek devoid of case.
	 * @return The index, or -1 if not found.
	 */
	public static int indexOfIgnoreCase(String s, String sub) {
		return indexOfIgnoreCase(s, sub, 0);
	}

	/**
	 * True if sub occurs in s at offset, comparing characters one by one after upper-casing. A
	 * negative offset or an overrun gives false.
	 */
	public static boolean regionMatchesIgnoreCase(String s, String sub, int offset) {
		// An empty sub matches at any offset from 0 to s.length().
		if (offset < 0 || offset + sub.length() > s.length()) {
			return false;
		}
		for (int i = 0; i < sub.length(); i++) {
			if (Character.toUpperCase(s.charAt(offset + i)) != Character.toUpperCase(sub.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean startsWithIgnoreCase(String s, String sub) {
		return regionMatchesIgnoreCase(s, sub, 0);
	}

	/**
	 * Returns a string with the indefinite article appended at the beginning
	 * @param s A string which follows the article
	 * @return The string with {@code a} or {@code an} added in front of it.
	 */
	public static String withIndefiniteArticle(String s) {
		return indefiniteArticle(s) + " " + s;
	}

	/**
	 * Return the indefinite article as 'a' or 'an' based on the following string.
	 * @param s A string which follows the article
	 * @return "a" or "an"
	 */
	public static String indefiniteArticle(String s) {
		// Only the first letter is checked, so the choice goes by spelling rather than sound. An
		// empty string throws.
		char firstChar = s.toLowerCase().charAt(0);
		return "a" + (firstChar == 'a' || firstChar == 'e' || firstChar == 'i' || firstChar == 'o' || firstChar == 'u' ? "n" : "");
	}

	/**
	 * Tests for equality for both strings null or neither null, but not one
	 */
	public static boolean stringsEqual(String a, String b) {
		if (a != null && b != null) {
			return a.equals(b);
		}

		// Exactly one null gives false. Two nulls give true.
		return a == null && b == null;
	}

	/**
	 * Converts a stack trace to a string.
	 * @param t Throwable exception to show trace for.
	 * @return The stack trace as a string.
	 */
	public static String stackTraceToString(Throwable t) {
		StringWriter sw = new StringWriter();
		// The trace includes causes and suppressed exceptions, because printStackTrace prints
		// them.
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Pads the left side of the string with characters to the indicated width.
	 * @param s String to pad.
	 * @param c Pad character.
	 * @param width The width of the resulting string.
	 * @return The padded string.
	 */
	public static String padLeft(String s, char c, int width) {
		StringBuilder sb = new StringBuilder(width);
		// Padding is added only when s is shorter than width. A longer s is cut to width, keeping
		// its left part.
		for (int i = 0; i < width - s.length(); i++) {
			sb.append(c);
		}
		sb.append(s.substring(0, Math.min(width, s.length())));
		return sb.toString();
	}

	/**
	 * Checks if two objects are equal, or both null.
	 */
	public static boolean objectsEqual(Object a, Object b) {
		if (a == null && b == null) {
			return true;
		}
		if (a != null && b != null) {
			return a.equals(b);
		}
		return false;
	}

	/**
	 * Returns a string with ellipsis appended to the end if its length is greater than the max width.
	 */
	public static String truncateWithEllipsis(String s, int maxLen) {
		if (s.length() > maxLen) {
			// The result is exactly maxLen long, including the three dots. maxLen must be at least
			// 3.
			return s.substring(0, maxLen - 3) + "...";
		}
		return s;
	}

	/**
	 * Truncate and add "..." to a string if the pixel width of the string (in the desired font) is
	 * greater than the max width input.
	 */
	public static String truncateToWidth(String s, int maxWidth, FontMetrics fm) {
		if (s == null || s.equals("")) {
			return "";
		}
		if (fm.stringWidth(s) > maxWidth) {
			String ellipsis = "...";
			// Room left for text after the ellipsis. If nothing fits, only "..." is returned.
			int w = maxWidth - fm.stringWidth(ellipsis);
			if (w <= 0) {
				return ellipsis;
			}

			int pos = 0;
			int i = 0;
			// iterate until the string width exceeds the width availible for text
			for (; i < s.length(); i++) {
				// Char widths are summed one by one, so kerning is ignored. The char that
				// overflows is dropped along with everything after it.
				pos += fm.charWidth(s.charAt(i));
				if (pos > w) {
					s = s.substring(0, i);
					break;
				}
			}
			// append ellipsis
			s = s + ellipsis;
		}
		return s;
	}

	/**
	 * Formats a double with the given number of significant digits.
	 * @param val value to be formatted
	 * @param length number of significant digits
	 * @return formatted string.
	 */
	public static String formatDouble(double val, int length) {
		String lengthAsString = String.valueOf(length);
		// BigDecimal keeps the double's exact binary value. Locale.US fixes "." as the decimal
		// separator. "%.3G" of 1234.5 gives "1.23E+03".
		String val2 = String.format(Locale.US,"%." + lengthAsString + "G", new BigDecimal(val));
		return val2;
	}

	/**
	 * Substitutes invalid file characters for underscores and converts all spaces to underscores. Also converts all
	 * .'s to _'s when periodsToo is true.
	 * @param s String to alter.
	 * @param periodsToo Translate periods to underscores too.
	 * @return Valid file name.
	 */
	public static String sanitizeFileName(String s, boolean periodsToo) {
		// Each invalid char becomes "_" separately, so "a:b" becomes "a_b" and the length is
		// unchanged.
		for (int i = 0; i < INVALID_FILE_CHARS.length(); i++) {
			s = s.replace(INVALID_FILE_CHARS.charAt(i), '_');
		}
		if (periodsToo) {
			s = s.replace('.', '_');
		}
		return s.replace(' ', '_');
	}
	
	/**
	 * Reverses a string.
	 */
	public static String reverse2(String s) {
		return new StringBuilder(s).reverse().toString();
	}
}
