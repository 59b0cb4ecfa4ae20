/*
 * Splits one line of thread-dump text into colored tokens: the keywords Thread and group, quoted
 * strings, a stack-frame " at" marker and, from an opening parenthesis to the line end, a method
 * token. markTokensImpl scans the characters once. It tracks where the pending token starts and
 * where the current word starts, and emits each finished span with addToken.
 */
package com.zendeno.frontend.threaddump;

import com.jidesoft.editor.KeywordMap;
import com.jidesoft.editor.tokenmarker.TokenMarker;

import javax.swing.text.Segment;

public class SyntaxTokenMarker extends TokenMarker {

    /**
     * Marks text that follows an " at" marker; that text stays plain until an opening parenthesis.
     */
    private static final byte STATE_AT = 127;

    private static final byte KEYWORD_TYPE = 6;
    private static final byte METHOD_TYPE = 1;
    private static final byte STRING_TYPE = 3;

    private KeywordMap keywords = new KeywordMap(false);

    public SyntaxTokenMarker() {
        keywords.add("Thread", KEYWORD_TYPE);
        keywords.add("group", KEYWORD_TYPE);
    }

    public byte markTokensImpl(byte state, Segment line, int lineIndex) {
        char[] lineArray = line.array;

        byte currentState = state;
        int start = line.offset;
        int wordStart = line.offset;
        int lineLength = line.count + line.offset;

        for (int i = line.offset; i < lineLength; ++i) {
            int next = i + 1;

            char c = lineArray[i];
            switch (currentState) {
                case 0:
                    // For "    at java.lang.Thread.run(Thread.java:748)" at offset 0, i=5 sees 't'
                    // after 'a' and a space, with 5 > 3, so "    at" becomes one METHOD_TYPE
                    // token.
                    if (i > start + 3 && c == 't' && lineArray[i - 1] == 'a' && lineArray[i - 2] == ' ') {
                        addToken(next - start, METHOD_TYPE);
                        start = wordStart = next;
                        currentState = STATE_AT;
                        break;
                    }
                    if (c == '\"') {
                        addToken(i - start, (byte) 0);
                        wordStart = start = i;
                        currentState = STRING_TYPE;
                        break;
                    }

                    // A separator closes the word from wordStart to i; only a keyword match splits
                    // the pending plain text, otherwise it keeps growing from start.
                    if (!Character.isLetterOrDigit(c)) {
                        int wordLength = i - wordStart;
                        byte token = keywords.lookup(line, wordStart, wordLength);
                        if (token != 0) {
                            if (wordStart != start)
                                addToken(wordStart - start, (byte) 0);
                            addToken(wordLength, token);
                            start = i;
                        }
                        wordStart = next;
                    }
                    break;
                case STRING_TYPE:
                    // The closing quote stays in the string token, and continue skips the
                    // parenthesis check, so a '(' inside quotes remains string text.
                    if (c == '\"') {
                        addToken(next - start, STRING_TYPE);
                        start = wordStart = next;
                        currentState = 0;
                    }
                    continue;
                case STATE_AT:
                    break;
                default:
                    continue;
            }
            // outside of strings and method tokens, an opening parenthesis starts a method token
            if (c == '(') {
                addToken(i - start, (byte) 0);
                start = wordStart = i;
                currentState = METHOD_TYPE;
            }
        }

        // The remainder takes the current state as its type, so an unclosed string stays
        // STRING_TYPE and a method token runs to the line end.
        if (start != lineLength)
            addToken(lineLength - start, currentState);

        // Every line starts in the default state, which matches supportsMultilineTokens returning
        // false.
        return ((byte) 0);
    }

    public boolean supportsMultilineTokens() {
        return false;
    }
}
