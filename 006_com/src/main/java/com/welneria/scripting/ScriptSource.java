package com.welneria.scripting;

import java.util.Scanner;

public abstract class ScriptSource {
	/**
	 * The newline keeps the semicolon out of a trailing line comment in the user's source.
	 */
	private static final String SEPARATOR = "\n;";

	private String source;
	private String cachedResult;
	private boolean needsTerminator;
	private int insertOffset;

	protected ScriptSource() {}

	protected abstract String getInsertedCode();

	protected abstract String getInsertedPrefix();

	protected abstract String getInsertedSuffix();

	protected String getLeadingCode() {
		// Subclasses may provide code to insert before the modified original
		// source code.
		return "";
	}

	public void setSource(String source) {
		this.source = source;
		String trimmedSource = source.trim();
		insertOffset = findInsertOffset(source);
		// A terminator is added only when the body has no unquoted, uncommented ';' and does not
		// end with '}', so a single expression becomes "return expr\n;".
		needsTerminator = !trimmedSource.endsWith("}") &&
			!endsStatement(this.source.substring(insertOffset));
		cachedResult = null;
	}

	/**
	 * Returns whether the source contains a statement terminator outside of
	 * string literals, character literals and comments.
	 */
	private static boolean endsStatement(String source) {
		boolean readingString = false;
		boolean readingApos = false;
		boolean readingLineComment = false;
		boolean readingBlockComment = false;
		boolean previousWasAStringEscape = false;
		boolean previousWasSlash = false;

		for (int i = 0; i < source.length(); i++) {
			char current = source.charAt(i);
			char next = 0;

			if (i < source.length() - 1) next = source.charAt(i + 1);

			switch (current) {
				case '\\':
					if (!readingString && !readingApos) {
						previousWasAStringEscape = false;
						break;
					}
					// Toggling lets "\\\\" count as one escaped backslash, so a following quote
					// still closes the literal.
					previousWasAStringEscape = !previousWasAStringEscape;
					break;
				case '\'':
					if (!readingLineComment && !readingBlockComment) {
						if (!readingString && !readingApos)
							readingApos = true;
						else if (!previousWasAStringEscape)
							readingApos = false;
					} /* if (!readingLineComment && !readingBlockComment) */
					previousWasAStringEscape = false;
					break;
				case '"':
					if (!readingLineComment && !readingBlockComment) {
						if (!readingString && !readingApos)
							readingString = true;
						else if (!previousWasAStringEscape)
							readingString = false;
					} /* if (!readingLineComment && !readingBlockComment) */
					previousWasAStringEscape = false;
					break;
				case '/':
					if (previousWasSlash) {
						if (!readingString && !readingApos && !readingLineComment &&
							!readingBlockComment)
							readingLineComment = true;
					}
					previousWasAStringEscape = false;
					break;
				case '*':
					if (previousWasSlash && !readingString && !readingApos &&
						!readingLineComment && !readingBlockComment)
						readingBlockComment = true;
					else if (readingBlockComment && next == '/')
						readingBlockComment = false;
					previousWasAStringEscape = false;
					break;
				case '\n':
					readingLineComment = false;
					previousWasAStringEscape = false;
					break;
				case ';':
					if (!readingString && !readingApos && !readingLineComment &&
						!readingBlockComment) return true;
					/* No break */
				default:
					previousWasAStringEscape = false;
			} // switch (source.charAt(i))

			// Only slashes outside literals can begin a comment, so "/" inside a string never
			// pairs with the next char.
			previousWasSlash = !readingString && !readingApos &&
				source.charAt(i) == '/';
		} // for (int i = 0; i < source.length(); i++)
		return false;
	}

	public String buildSource() {
		if (cachedResult == null) {
			StringBuilder result = new StringBuilder(this.getLeadingCode());
			// Imports stay before the generated class header so they remain valid at file top
			// level.
			result.append(this.source.substring(0, insertOffset));
			result.append(this.getInsertedCode());
			if (needsTerminator) result.append(this.getInsertedPrefix());
			result.append(this.source.substring(insertOffset, this.source.length()));
			if (needsTerminator) result.append(SEPARATOR);
			result.append(this.getInsertedSuffix());
			cachedResult = result.toString();
		}

		return cachedResult;
	}

	public int toSourceOffset(int originalOffset) {
		int result;

		if (originalOffset < insertOffset) {
			// Same offset.
			result = originalOffset;
		}
		else {
			// Bump by the length of the prefix.
			result = originalOffset + getInsertedCode().length();
			// Offsets at or after insertOffset shift by the header length, and by the "return "
			// prefix when it was added.
			if (needsTerminator) result += getInsertedPrefix().length();
		}

		return result;
	}

	public int toOriginalOffset(int sourceOffset, boolean allowAdjustment) {
		int result = -1;

		if (sourceOffset < insertOffset) {
			// Same offset.
			result = sourceOffset;
		}
		else {
			// Adjust for the added code.
			result = sourceOffset - getInsertedCode().length();
			if (needsTerminator) result -= getInsertedPrefix().length();
			// Offsets inside the inserted code have no original position.
			if (result < insertOffset) result = -1;
		}

		// Bound the result within acceptable boundaries.
		if (result < 0 || result > source.length()) {
			// With adjustment, any out-of-range offset clamps to the last source character rather
			// than failing.
			if (allowAdjustment) result = source.length() - 1;
			else result = -1;
		}

		return result;
	}

	/**
	 * Finds the offset of the first line that is not an import and not a blank
	 * line or comment.
	 */
	private static int findInsertOffset(String text) {
		Scanner scanner = new Scanner(text);
		scanner.useDelimiter("\n");
		int offset = 0;

		while (scanner.hasNext()) {
			// Each line is counted with one extra char for its "\n"; "\r\n" sources keep the '\r'
			// in the line length, so offsets still line up.
			if (scanner.hasNext("[ \t]*(import |//).*")) {
				// Import or line comment.  Add the length of the line and continue.
				offset += scanner.next().length() + 1;
				continue;
			}

			String line = scanner.next();
			if (line.trim().length() == 0) {
				// Just whitespace.
				offset += line.length() + 1;
				continue;
			}

			// This line is inherently the first line we're interested in.
			break;
		}

		// If the last line is a comment but there is no trailing \n, then do not add one
		return Math.min(offset, text.length());
	}

	protected static Class boxedType(Class clazz) {
		// NOTE: we are assuming that the given parameter is one of the primitives.
		if (clazz == boolean.class) return Boolean.class;
		if (clazz == char.class) return Character.class;
		if (clazz == byte.class) return Byte.class;
		if (clazz == short.class) return Short.class;
		if (clazz == int.class) return Integer.class;
		if (clazz == long.class) return Long.class;
		if (clazz == float.class) return Float.class;
		if (clazz == double.class) return Double.class;
		// Reached only for non-primitive or void types; callers pass only primitive wrappers.
		throw new AssertionError(clazz);
	}

	protected static String unboxMethodName(Class clazz) {
		if (clazz == boolean.class) return "booleanValue";
		if (clazz == char.class) return "charValue";
		if (clazz == byte.class) return "byteValue";
		if (clazz == short.class) return "shortValue";
		if (clazz == int.class) return "intValue";
		if (clazz == long.class) return "longValue";
		if (clazz == float.class) return "floatValue";
		if (clazz == double.class) return "doubleValue";
		throw new AssertionError(clazz);
	}
}
