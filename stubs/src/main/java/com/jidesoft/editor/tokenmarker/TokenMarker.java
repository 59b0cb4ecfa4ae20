// Stand-in for the commercial JIDE class of this name (com.jidesoft.editor.tokenmarker), written only with the members this project calls.
package com.jidesoft.editor.tokenmarker;

import java.util.ArrayList;
import java.util.List;
import javax.swing.text.Segment;

/**
 * Splits a line of text into {@link Token}s. A subclass implements {@link #markTokensImpl} and
 * calls {@link #addToken} for each run; the state it returns at the end of a line is where the
 * next line starts (for comments or strings that span lines).
 */
public abstract class TokenMarker {
    private Token first;
    private Token last;
    private final List<Byte> lineStates = new ArrayList<>();

    protected TokenMarker() {
    }

    /** The tokens of the line, ending with a token of id {@link Token#END}. */
    public Token markTokens(Segment line, int lineIndex) {
        first = null;
        last = null;
        byte state = Token.NULL;
        if (lineIndex > 0 && lineIndex - 1 < lineStates.size() && supportsMultilineTokens()) {
            state = lineStates.get(lineIndex - 1);
        }
        byte end = markTokensImpl(state, line, lineIndex);
        while (lineStates.size() <= lineIndex) {
            lineStates.add(Token.NULL);
        }
        lineStates.set(lineIndex, end);
        addToken(0, Token.END);
        return first;
    }

    /** Marks the tokens of one line starting in the given state; returns the state at its end. */
    protected abstract byte markTokensImpl(byte token, Segment line, int lineIndex);

    /** Appends a token of the given length and id to the current line. */
    protected void addToken(int length, byte id) {
        if (length == 0 && id != Token.END) {
            return;
        }
        if (last != null && last.id == id && id != Token.END) {
            last.length += length;
            return;
        }
        Token t = new Token(length, id);
        if (first == null) {
            first = t;
        } else {
            last.next = t;
        }
        last = t;
    }

    /** Whether a token may go on over the end of a line. */
    public boolean supportsMultilineTokens() {
        return true;
    }
}
