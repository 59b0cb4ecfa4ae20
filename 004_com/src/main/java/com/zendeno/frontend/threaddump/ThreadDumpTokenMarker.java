/*
 * Splits each line of a thread dump into highlighting tokens for the editor, walking the
 * characters once and switching among a few states. In state 0 it looks for the " at" of a stack
 * frame, for quoted text and for the registered keywords; after " at" it waits for "(" and leaves
 * the rest of the line to be marked as a function. Each state constant also serves as the token id
 * given to the unfinished tail of the line, and the method returns 0, so no state is handed to the
 * next line.
 */
package com.zendeno.frontend.threaddump;

import com.jidesoft.editor.KeywordMap;
import com.jidesoft.editor.tokenmarker.TokenMarker;

import javax.swing.text.Segment;

public class ThreadDumpTokenMarker extends TokenMarker {
    private static final byte THREAD_NAME_STATE = 127;
    private static final byte KEYWORD = 6;
    private static final byte FUNCTION = 1;
    private static final byte STRING = 3;

    /**
     * Consulted whenever a run of letters and digits ends; "Thread" and "group" map to the KEYWORD
     * token id.
     */
    private KeywordMap keywords = new KeywordMap(false);

    public ThreadDumpTokenMarker() {
        keywords.add("Thread", KEYWORD);
        keywords.add("group", KEYWORD);
    }

    public byte markTokensImpl(byte state, Segment line, int lineIndex) {
        char[] array = line.array;
        // tokenWithCaret marks where the not yet emitted token begins and wordStart where the
        // current word begins; both are absolute indexes into line.array, so token lengths are
        // differences of indexes.
        int tokenWithCaret = line.offset;
        int wordStart = line.offset;
        int position = line.offset;
        int count = line.offset + line.count;
        while (position < count) {
            int i = position;
            ++position;
            char c = array[i];
            switch(state) {
                case 0:
                    // " at" introduces a stack frame
                    if (i > tokenWithCaret + 3 && c == 't' && array[i - 1] == 'a' && array[i - 2] == ' ') {
                        addToken(position - tokenWithCaret, FUNCTION);
                        tokenWithCaret = position;
                        wordStart = position;
                        state = THREAD_NAME_STATE;
                    } else if (c == '"') {
                        addToken(i - tokenWithCaret, (byte) 0);
                        tokenWithCaret = i;
                        wordStart = i;
                        state = STRING;
                    } else if (!Character.isLetterOrDigit(c)) {
                        // A non-word character ends the word begun at wordStart; only a keyword
                        // hit emits tokens, first any pending plain text, then the keyword, while
                        // other words stay in the pending token.
                        int wordLength = i - wordStart;
                        byte keyword = keywords.lookup(line, wordStart, wordLength);
                        if (keyword != 0) {
                            if (wordStart != tokenWithCaret) {
                                addToken(wordStart - tokenWithCaret, (byte) 0);
                            }
                            addToken(wordLength, keyword);
                            tokenWithCaret = i;
                        }
                        wordStart = position;
                    }
                case THREAD_NAME_STATE:
                    if (c == '(') {
                        addToken(i - tokenWithCaret, (byte) 0);
                        tokenWithCaret = i;
                        wordStart = i;
                        state = FUNCTION;
                    }
                    break;
                case STRING:
                    // The closing quote is included, since the length runs up to position, one
                    // past it.
                    if (c == '"') {
                        addToken(position - tokenWithCaret, STRING);
                        tokenWithCaret = position;
                        wordStart = position;
                        state = 0;
                    }
            }
        }
        // Whatever is still pending is emitted with the current state as its token id; after "("
        // the rest of the frame becomes a FUNCTION token.
        if (tokenWithCaret != count) {
            addToken(count - tokenWithCaret, state);
        }
        return 0;
    }

    public boolean supportsMultilineTokens() {
        return false;
    }
}
