// Stand-in for the commercial JIDE class of this name (com.jidesoft.editor.tokenmarker), written only with the members this project calls.
package com.jidesoft.editor.tokenmarker;

import com.jidesoft.editor.KeywordMap;
import javax.swing.text.Segment;

/**
 * Token marker for C-like languages: // and /* *&#47; comments (a comment starting with /** is a
 * doc comment), "strings", 'chars', keywords from a {@link KeywordMap}, and (with cpp) # lines.
 */
public class CTokenMarker extends TokenMarker {
    private final boolean cpp;
    private final KeywordMap keywords;

    public CTokenMarker() {
        this(true, new KeywordMap(false));
    }

    public CTokenMarker(boolean cpp, KeywordMap keywords) {
        this.cpp = cpp;
        this.keywords = keywords;
    }

    @Override
    protected byte markTokensImpl(byte token, Segment line, int lineIndex) {
        char[] a = line.array;
        int offset = line.offset;
        int end = line.offset + line.count;
        int start = offset;
        int i = offset;
        byte state = token;
        if (state == Token.LITERAL1 || state == Token.LITERAL2) {
            state = Token.NULL;
        }
        if (state == Token.NULL && cpp) {
            int j = offset;
            while (j < end && Character.isWhitespace(a[j])) {
                j++;
            }
            if (j < end && a[j] == '#') {
                addToken(end - offset, Token.KEYWORD2);
                return Token.NULL;
            }
        }
        while (i < end) {
            char c = a[i];
            switch (state) {
                case Token.COMMENT1:
                case Token.COMMENT2:
                    if (c == '*' && i + 1 < end && a[i + 1] == '/') {
                        i += 2;
                        addToken(i - start, state);
                        start = i;
                        state = Token.NULL;
                        continue;
                    }
                    i++;
                    continue;
                case Token.LITERAL1:
                case Token.LITERAL2:
                    if (c == '\\') {
                        i += 2;
                        continue;
                    }
                    if ((state == Token.LITERAL1 && c == '"') || (state == Token.LITERAL2 && c == '\'')) {
                        i++;
                        addToken(i - start, state);
                        start = i;
                        state = Token.NULL;
                        continue;
                    }
                    i++;
                    continue;
                default:
                    break;
            }
            if (c == '/' && i + 1 < end && a[i + 1] == '/') {
                markWords(line, start, i);
                addToken(end - i, Token.COMMENT1);
                return Token.NULL;
            }
            if (c == '/' && i + 1 < end && a[i + 1] == '*') {
                markWords(line, start, i);
                start = i;
                boolean doc = i + 2 < end && a[i + 2] == '*' && !(i + 3 < end && a[i + 3] == '/');
                state = doc ? Token.COMMENT2 : Token.COMMENT1;
                i += 2;
                continue;
            }
            if (c == '"' || c == '\'') {
                markWords(line, start, i);
                start = i;
                state = c == '"' ? Token.LITERAL1 : Token.LITERAL2;
                i++;
                continue;
            }
            i++;
        }
        if (state == Token.NULL) {
            markWords(line, start, end);
        } else {
            addToken(end - start, state);
        }
        if (state == Token.LITERAL1 || state == Token.LITERAL2) {
            return Token.NULL;
        }
        return state;
    }

    /** Emits the plain text between from and to, with keywords and numbers as their own tokens. */
    private void markWords(Segment line, int from, int to) {
        char[] a = line.array;
        int plainStart = from;
        int i = from;
        while (i < to) {
            if (Character.isJavaIdentifierStart(a[i]) || Character.isDigit(a[i])) {
                int wordStart = i;
                while (i < to && (Character.isJavaIdentifierPart(a[i]) || a[i] == '.' && Character.isDigit(a[wordStart]))) {
                    i++;
                }
                byte id = Character.isDigit(a[wordStart]) ? Token.LITERAL2 : keywords.lookup(line, wordStart, i - wordStart);
                if (id != Token.NULL) {
                    addToken(wordStart - plainStart, Token.NULL);
                    addToken(i - wordStart, id);
                    plainStart = i;
                }
            } else {
                i++;
            }
        }
        addToken(to - plainStart, Token.NULL);
    }
}
