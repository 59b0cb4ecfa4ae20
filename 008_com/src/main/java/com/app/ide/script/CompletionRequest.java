/*
 * Wraps a user's script text in generated Java source so it can be compiled for completion or
 * evaluation. setSource must run first: it splits the text into a leading block of import, line
 * comment and blank lines that is copied unchanged, and decides whether the rest is a bare
 * expression that needs closing. build then assembles the preamble, that prefix, the subclass's
 * injected start and end, the rest of the text and a trailer, and caches the result.
 * toGeneratedOffset and toSourceOffset translate caret positions between the user text and that
 * generated source.
 */
package com.app.ide.script;

import java.util.Scanner;

public abstract class CompletionRequest
{
    private static final String statementEnd = "\n;";
    private String source;
    private String generated;
    /**
     * True when the text after the import block has no statement-ending ';' and does not end in
     * '}', so it is treated as an expression that gets the injected end before it and a ';' after
     * it.
     */
    private boolean needsEnd;
    /**
     * Character count of the leading import block, including each line's newline; offsets below it
     * are the same in source and generated text.
     */
    private int prefixLength;

    protected CompletionRequest()
    {}

    /**
     * Inserted after the import block; its length shifts every later offset.
     */
    protected abstract String getInjectedStart();

    /**
     * Inserted right after the injected start, only when needsEnd is true.
     */
    protected abstract String getInjectedEnd();

    protected abstract String getTrailer();

    protected String getPreamble()
    {
        return "";
    }

    public void setSource( String source )
    {
        this.source = source;
        String trimmed = source.trim();
        // Example: for "import a.B;\nx + 1" the prefix is 12 characters (11 plus the newline),
        // leaving "x + 1" as the rest.
        this.prefixLength = countImportLines(source);
        String configSource = source.substring( this.prefixLength );
        // Continuing the example, "x + 1" has no ';' and no closing brace, so needsEnd is true;
        // "foo();" leaves it false. Only the text after the prefix is scanned, so an import's own
        // ';' does not count.
        this.needsEnd = ( !trimmed.endsWith( "}" ) ) && ( !hasStatementEnd( configSource ) );
        // Clears the cached build so the next build reflects the new text.
        this.generated = null;
    }

    // True if the text contains a ';' outside of string literals and comments.
    private static boolean hasStatementEnd( String s )
    {
        // Scanner state: inside a double or single quoted literal, previous char was '/', inside a
        // line or block comment, and previous char was an unescaped backslash inside a literal.
        boolean inStringDq = false;
        boolean inStringSq = false;
        boolean startSlash = false;
        boolean inLComment = false;
        boolean inBComment = false;
        boolean startBackslash = false;
        for ( int i = 0; i < s.length(); i++ )
        {
            // One character of look-ahead, NUL at the end, used only to spot the '/' that closes a
            // block comment.
            char nextChar = i == s.length() - 1 ? '\000' : s.charAt( i + 1 );
            switch ( s.charAt( i ) )
            {
                case '\n':
                    inLComment = false;
                    startBackslash = false;
                    break;
                case '"':
                    if ( ( !inLComment ) && ( !inBComment ) )
                    {
                        if ( ( !inStringDq ) && ( !inStringSq ) )
                        {
                            inStringDq = true;
                        }
                        else if ( !startBackslash )
                        {
                            inStringDq = false;
                        }
                    }
                    startBackslash = false;
                    break;
                case '\'':
                    if ( ( !inLComment ) && ( !inBComment ) )
                    {
                        if ( ( !inStringDq ) && ( !inStringSq ) )
                        {
                            inStringSq = true;
                        }
                        else if ( !startBackslash )
                        {
                            inStringSq = false;
                        }
                    }
                    startBackslash = false;
                    break;
                case '*':
                    if ( ( startSlash ) && ( !inStringDq ) && ( !inStringSq ) && ( !inBComment ) && ( !inLComment ) )
                    {
                        inBComment = true;
                    }
                    else if ( ( inBComment ) && ( nextChar == '/' ) )
                    {
                        inBComment = false;
                    }
                    startBackslash = false;
                    break;
                case '/':
                    if ( ( startSlash ) && ( !inStringDq ) && ( !inStringSq ) && ( !inBComment ) && ( !inLComment ) )
                    {
                        inLComment = true;
                    }
                    startBackslash = false;
                    break;
                case '\\':
                    // Toggles so a doubled backslash cancels itself and a quote after it still
                    // closes the literal; outside literals it stays false.
                    startBackslash = ( ( inStringDq ) || ( inStringSq ) ) && ( !startBackslash );
                    break;
               // A ';' in code returns at once; inside literals or comments it falls through to
               // default, which only resets the backslash flag.
               case ';':
                    if ( (!inStringDq) && (!inStringSq) && (!inLComment) && (!inBComment) )
                    {
                        return true;
                    }
                default:
                    startBackslash = false;
            }
            // Remembers a '/' outside literals so the next '/' or '*' opens a comment.
            startSlash = ( ( !inStringDq ) && ( !inStringSq ) && ( s.charAt( i ) == '/' ) );
        }
        return false;
    }

    public String build()
    {
        // Reads source and prefixLength, so setSource must have run; the result is reused until
        // setSource is called again.
        if ( this.generated == null )
        {
            StringBuilder sb = new StringBuilder( getPreamble() );
            sb.append( this.source.substring( 0, this.prefixLength ) );
            sb.append( getInjectedStart() );
            if ( this.needsEnd )
            {
                sb.append( getInjectedEnd() );
            }
            sb.append( this.source.substring( this.prefixLength, this.source.length() ) );
            if ( this.needsEnd )
            {
                // Putting the ';' on a new line keeps it out of any line comment that ends the
                // text.
                sb.append( "\n;" );
            }
            sb.append( getTrailer() );
            this.generated = sb.toString();
        }
        return this.generated;
    }

    public int toGeneratedOffset( int originalOffset )
    {
        if ( originalOffset < this.prefixLength )
        {
            return originalOffset;
        }
        // Example: with a 12-character prefix, a 40-character injected start and a 7-character
        // injected end, original offset 14 maps to 61.
        int result = originalOffset + getInjectedStart().length();
        if ( this.needsEnd )
        {
            result += getInjectedEnd().length();
        }
        return result;
    }

    /**
     * Inverse of toGeneratedOffset; positions inside the injected text or past the source are
     * errors, giving -1, or the last source index when returnLastOnError is set.
     */
    public int toSourceOffset( int generatedOffset, boolean returnLastOnError )
    {
        int offset;
        if ( generatedOffset < this.prefixLength )
        {
            offset = generatedOffset;
        }
        else
        {
            offset = generatedOffset - getInjectedStart().length();
            if ( this.needsEnd )
            {
                offset -= getInjectedEnd().length();
            }
            // Continuing the example, generated offset 55 gives 8, which is below the prefix, so
            // it pointed into injected text.
            if ( offset < this.prefixLength )
            {
                offset = -1;
            }
        }
        if ( ( offset < 0 ) || (offset > this.source.length()))
        {
            return returnLastOnError ? this.source.length() - 1 : -1;
        }
        return offset;
    }

    // Length of the leading block of import, line comment and blank lines.
    private static int countImportLines(String str)
    {
        Scanner scanner = new Scanner(str);
        scanner.useDelimiter("\n");
        int totalLength = 0;
        while (scanner.hasNext()) {
            // A pattern given to hasNext must match the whole line token: optional spaces or tabs,
            // then "import " or "//".
            if (scanner.hasNext("[ \t]*(import |//).*")) {
                String nextLine = scanner.next();
                totalLength += nextLine.length() + 1;
            } else {
                String nextLine = scanner.next();
                // Blank lines are absorbed into the prefix; the first other line ends it.
                if (nextLine.trim().length() != 0) {
                    break;
                }
                totalLength += nextLine.length() + 1;
            }
        }
        // The last line may lack a newline, so the count is clamped: "import a.B;" alone gives 12,
        // clamped to 11.
        totalLength=Math.min(totalLength, str.length());
        return totalLength;
    }

    /**
     * Maps a primitive class to its wrapper; void or any reference type reaches the
     * AssertionError.
     */
    protected static Class toWrapperClass(Class type) {
        if (type == Boolean.TYPE) {
            return Boolean.class;
        }
        if (type == Character.TYPE) {
            return Character.class;
        }
        if (type == Byte.TYPE) {
            return Byte.class;
        }
        if (type == Short.TYPE) {
            return Short.class;
        }
        if (type == Integer.TYPE) {
            return Integer.class;
        }
        if (type == Long.TYPE) {
            return Long.class;
        }
        if (type == Float.TYPE) {
            return Float.class;
        }
        if (type == Double.TYPE) {
            return Double.class;
        }
        throw (AssertionError) new AssertionError(type);
    }

    /**
     * Names the unboxing method of the wrapper that toWrapperClass returns for the same primitive,
     * such as intValue for int.
     */
    protected static String unboxMethodName(Class type) {
        if (type == Boolean.TYPE) {
            return "booleanValue";
        }
        if (type == Character.TYPE) {
            return "charValue";
        }
        if (type == Byte.TYPE) {
            return "byteValue";
        }
        if (type == Short.TYPE) {
            return "shortValue";
        }
        if (type == Integer.TYPE) {
            return "intValue";
        }
        if (type == Long.TYPE) {
            return "longValue";
        }
        if (type == Float.TYPE) {
            return "floatValue";
        }
        if (type == Double.TYPE) {
            return "doubleValue";
        }
        throw new AssertionError(type);
    }
}
