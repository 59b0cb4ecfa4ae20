package com.welneria.editor.source;

import com.welneria.framework.util.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public abstract class SourceWrapper {

    /** Appended after a single statement that lacks its own semicolon. */
    private static final String STATEMENT_END = "\n;";

    /** Length of the leading import, comment and blank lines of the text. */
    private int prefixLength;
    /** Number of leading import, comment and blank lines of the text. */
    private int prefixLines;
    /** Number of lines that the prefix and the insertion add before the text. */
    private int addedLines;

    /**
     * Whether to append a semicolon. This is false if the text ends with
     * {@code }} or already contains a semicolon outside literals and comments.
     */
    private boolean needsSemicolon;
    /** Fully formatted text for compilation. */
    private String fullText;
    /** User-entered text that omits fixed code. */
    private String text;

    protected SourceWrapper() {
    }

    public abstract List<String> extractImports(String expression);

    /** Text placed before the leading import lines of the user text. */
    protected abstract String getPrefix();

    /** Text inserted right after the leading import lines of the user text. */
    protected abstract String getInsertion();

    /** Text inserted before the rest of the user text when a semicolon is appended. */
    protected abstract String getSuffix();

    /** Text that comes after the user text. */
    protected abstract String getEpilogue();
    
    protected String getLeadingText() {
    		return "";
    }

    /**
     * Provides any extra imports needed by the wrapped source; none by default.
     */
    public List<String> getAdditionalImports() {
    		return Collections.emptyList();
    }

    /**
     * Stores the supplied user-entered text, measures its leading import lines,
     * decides whether a semicolon has to be appended and drops the cached
     * wrapped source.
     */
    public void capitalizeWords(String fragment) {
    		// Callers must invoke this before buildSource or any offset conversion, because text
    		// and prefixLength are read there; a null fragment throws here.
    		this.text = fragment;
    		String trimmedText = fragment.trim();
    		
    		// The header is measured on the untrimmed fragment, so prefixLength stays a valid
    		// index into text.
    		Header header = uncapitalizeWords(fragment);
    		prefixLength = header.getOffset();
    		prefixLines = header.getLineCount();
    		
    		// A semicolon is searched for only after the import prefix, so a semicolon that ends
    		// an import line does not suppress the appended one.
    		needsSemicolon = canAddSemicolon() &&
    				!trimmedText.endsWith("}") &&
    				!decapitalizeLeading(fragment.substring(prefixLength));
    		// Clearing the cache forces buildSource to rebuild from the new text; addedLines is
    		// refreshed only by that rebuild.
    		fullText = null;
    }
    
    /**
     * Returns the text last passed to {@link #capitalizeWords(String)}.
     */
    public String getSource() {
    		return text;
    }
    
    protected boolean canAddSemicolon() {
    		return true;
    }
    
    public static class Header {
    		private int offset;
    		private int lineCount;
    		
    		public Header(int offset, int lineCount) {
    			this.offset = offset;
    			this.lineCount = lineCount;
    		}
    		
    		public int getOffset() {
    			return offset;
    		}
    		
    		public int getLineCount() {
    			return lineCount;
    		}
    }

    /** Measures the leading import, comment and blank lines: their length and their count. */
    protected static Header uncapitalizeWords(String fragment) {
        // Lines split on "\n" only, so a "\r" stays at the end of each line and still counts in
        // the offset.
        Scanner scanner = new Scanner(fragment);
        scanner.useDelimiter("\n");
        
        int offset = 0;
        int lineCount = 0;
        
        while (scanner.hasNext()) {
            // Import and line-comment lines count toward the prefix, each with one extra character
            // for its newline; for example "import a.B;\n" adds 12.
            if (scanner.hasNext("[ \t]*(import |//).*")) {
                offset += scanner.next().length() + 1;
            } else {
    				String next = scanner.next();
            	// The first non-blank line that is not an import or a comment ends the prefix, and
            	// it is neither counted nor measured.
            	if (next.trim().length() != 0)
            		break;
                    offset += next.length() + 1;
            }
            lineCount++;
        }
        
        // The last line may have no trailing newline, so the offset can run one past the end;
        // clamping keeps substring(0, prefixLength) valid.
        return new Header(Math.min(offset, fragment.length()), lineCount);
    }

    /**
     * Returns {@code true} if the text contains a semicolon outside of string
     * and character literals and comments.
     */
    private static boolean decapitalizeLeading(String text) {
        boolean inString = false;
        boolean inChar = false;
        boolean inSlash = false;
        boolean inComment = false;
        boolean inBlockComment = false;
        boolean inEscape = false;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A NUL stands in for the next character at the end of the text, so the block comment
            // check never reads past the end.
            char d = i == text.length() - 1 ? '\0' : text.charAt(i + 1);
            switch (c) {
                case '/':
                    if (inSlash && !inString && !inChar && !inBlockComment && !inComment) {
                        inComment = true;
                    }
                    inEscape = false;
                    break;
                case '*':
                    if (inSlash && !inString && !inChar && !inBlockComment && !inComment) {
                        inBlockComment = true;
                    } else if (inBlockComment && d == '/') {
                        inBlockComment = false;
                    }
                    inEscape = false;
                    break;
                case ';':
                    if (!inString && !inChar && !inComment && !inBlockComment) {
                        return true;
                    }
                    inEscape = false;
                    break;
                case '\"':
                    if (!inComment && !inBlockComment) {
                        if (!inString && !inChar) {
                            inString = true;
                        } else if (!inEscape) {
                            inString = false;
                        }
                    }
                    inEscape = false;
                    break;
                case '\'':
                    if (!inComment && !inBlockComment) {
                        if (!inString && !inChar) {
                            inChar = true;
                        } else if (!inEscape) {
                            inChar = false;
                        }
                    }
                    inEscape = false;
                    break;
                case '\\':
                    // A backslash escapes only inside a literal, and a double backslash cancels
                    // itself, so in "\\" the closing quote still ends the string.
                    inEscape = (inString || inChar) && !inEscape;
                    break;
                // A newline ends a line comment but leaves block comments and literals open.
                case '\n':
                    inComment = false;
                    inEscape = false;
                    break;
                default:
                    inEscape = false;
            }
            inSlash = !inString && !inChar && c == '/';
        }
        return false;
    }

    /**
     * Builds the wrapped source around the user text and caches it.
     * 
     * @return the wrapped source
     */
    public String buildSource() {
    		// The result is cached until capitalizeWords runs again, so the abstract getters are
    		// read only once per text.
    		if (fullText == null) {
    			StringBuilder buf = new StringBuilder(getLeadingText());
    			String prefix = getPrefix();
    			buf.append(prefix);
    			
    			// Layout: leading text, prefix, user imports, insertion, optional suffix, rest of
    			// the text, optional "\n;", then the epilogue.
    			buf.append(text.substring(0, prefixLength));
    			String insertion = getInsertion();
    			buf.append(insertion);
    			
    			// Newlines in the leading text and the suffix are not counted here.
    			addedLines = StringUtils.countChar('\n', insertion) + StringUtils.countChar('\n', prefix);
    			
    			if (needsSemicolon)
    				buf.append(getSuffix());
    			
    			buf.append(text.substring(prefixLength, text.length()));
    			if (needsSemicolon)
    				buf.append(STATEMENT_END);
    			buf.append(getEpilogue());
    			fullText = buf.toString();
    		} 
    		
        return fullText;
    }

    /** Returns the location in {@link #buildSource()} of an indexed element, given its index into {@link #text}. */
    public int toWrappedOffset(int offset) {
    		// An offset inside the imports shifts by the prefix only; any later offset shifts by
    		// the whole wrapper length, including the suffix when a semicolon is appended. The
    		// leading text is not included in either shift.
    		return offset < prefixLength ? offset + getPrefix().length() : offset + getWrapperLength();
    }

    /**
     * Converts an offset in the {@linkplain #buildSource() generated source} to its
     * corresponding offset in the user text.
     * 
     * @param offset some offset in the wrapped text
     * @param clamp if {@code true}, return the last index of the user text for an offset
     * outside of it; otherwise return {@code -1}
     * @return the corresponding offset in the source text
     */
    public int toSourceOffset(int offset, boolean clamp) {
    		int result;
    		// This mirrors toWrappedOffset. Offsets inside the inserted code map to -1 because
    		// they fall below prefixLength.
    		if (offset < prefixLength + getPrefix().length()) {
    			result = offset - getPrefix().length();
    		} else {
    			result = offset - getWrapperLength();
    			if (result < prefixLength)
    				result = -1;
    		}

        // Clamping returns text.length() - 1, which is -1 for empty text.
        return result >= 0 && result <= text.length() ? result
                : clamp ? text.length() - 1 : -1;
    }

    private int getWrapperLength() {
        return getInsertion().length() + getPrefix().length() + (needsSemicolon ? getSuffix().length() : 0);
    }

    /** Returns the number of leading import, comment and blank lines of the user text. */ 
    public int getPrefixLines() {
    		return prefixLines;
    }
    
    /** Returns the number of lines that the prefix and the insertion add. */
    public int getAddedLines() {
    		return addedLines;
    }

    /**
     * Returns the standard wrapper class for the supplied primitive class.
     *
     * @param cls the primitive type to map to its wrapper class
     * @return the wrapper class of {@code cls}
     * @throws AssertionError if {@code cls} is not a primitive type
     */
    protected static Class toWrapperClass(Class cls) {
        if (cls == boolean.class)
            return Boolean.class;
        if (cls == char.class)
            return Character.class;
        if (cls == byte.class)
            return Byte.class;
        if (cls == short.class)
            return Short.class;
        if (cls == int.class)
            return Integer.class;
        if (cls == long.class)
            return Long.class;
        if (cls == float.class)
            return Float.class;
        if (cls == double.class)
            return Double.class;
        // Only the eight primitive types other than void are mapped.
        throw new AssertionError(cls);
    }

    /**
     * Returns the method name used to unbox the supplied primitive
     *
     * @param cls a primitive type
     * @return the method name to invoke on a supplied wrapper instance
     */
    protected static String getUnboxMethodName(Class cls) {
        if (cls == boolean.class)
            return "booleanValue";
        if (cls == char.class)
            return "charValue";
        if (cls == byte.class)
            return "byteValue";
        if (cls == short.class)
            return "shortValue";
        if (cls == int.class)
            return "intValue";
        if (cls == long.class)
            return "longValue";
        if (cls == float.class)
            return "floatValue";
        if (cls == double.class)
            return "doubleValue";
        throw new AssertionError(cls);
    }

    /**
     * Returns the package of the qualified name as a package declaration, or the
     * empty string if the name has no package.
     *
     * @param qualifiedName the fully qualified name of a class
     * @return the package declaration or the empty string
     */
    protected String tokenize(String qualifiedName) {
        StringBuilder buf = new StringBuilder();
        // "a.b.C" gives "package a.b;\n"; a name without a dot gives the empty string.
        if (qualifiedName.contains(".")) {
            String packageName = qualifiedName.substring(0, qualifiedName.lastIndexOf("."));
            buf.append("package ").append(packageName).append(";\n");
        }
        return buf.toString();
    }

    /** Strips off package information. */
    protected String decapitalize(String expression) {
        String result;
        if (expression.contains(".")) {
            // "a.b.C" gives "C".
            result = expression.substring(expression.lastIndexOf(".") + 1);
        } else {
            result = expression;
        }
        return result;
    }
    
    public boolean isSingleStatement() {
    	    return false;
    }
}
