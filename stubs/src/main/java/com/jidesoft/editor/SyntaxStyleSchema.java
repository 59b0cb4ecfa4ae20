// Stand-in for the commercial JIDE class of this name (com.jidesoft.editor), written only with the members this project calls.
package com.jidesoft.editor;

import com.jidesoft.editor.tokenmarker.Token;
import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

/** The {@link SyntaxStyle} of each token id (and of each marker type registered as an id). */
public class SyntaxStyleSchema {
    private final Map<Integer, SyntaxStyle> styles = new HashMap<>();

    public SyntaxStyleSchema() {
        addStyle(Token.COMMENT1, new SyntaxStyle(null, new Color(0x808080), null, Font.ITALIC));
        addStyle(Token.COMMENT2, new SyntaxStyle(null, new Color(0x629755), null, Font.ITALIC));
        addStyle(Token.LITERAL1, new SyntaxStyle(null, new Color(0x008000), null));
        addStyle(Token.LITERAL2, new SyntaxStyle(null, new Color(0x0000C0), null));
        addStyle(Token.LABEL, new SyntaxStyle(null, new Color(0x990033), null));
        addStyle(Token.KEYWORD1, new SyntaxStyle(null, new Color(0x000080), null, Font.BOLD));
        addStyle(Token.KEYWORD2, new SyntaxStyle(null, new Color(0x660E7A), null, Font.BOLD));
        addStyle(Token.KEYWORD3, new SyntaxStyle(null, new Color(0x000080), null, Font.BOLD));
        addStyle(Token.OPERATOR, new SyntaxStyle(null, Color.BLACK, null));
        addStyle(Token.INVALID, new SyntaxStyle(null, Color.RED, null));
    }

    public void addStyle(int id, SyntaxStyle style) {
        styles.put(id, style);
    }

    /** The style of the id, or null. */
    public SyntaxStyle getStyle(int id) {
        return styles.get(id);
    }

    /** The styles of the token ids 0 to {@link Token#ID_COUNT}-1. */
    public SyntaxStyle[] getStyles() {
        SyntaxStyle[] out = new SyntaxStyle[Token.ID_COUNT];
        for (int i = 0; i < out.length; i++) {
            out[i] = styles.get(i);
        }
        return out;
    }
}
