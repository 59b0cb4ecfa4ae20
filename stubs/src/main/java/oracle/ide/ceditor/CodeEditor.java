// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.ceditor;

import java.net.URL;

import oracle.ide.editor.Editor;

/**
 * The source code editor; it keeps its caret as a character offset.
 */
public class CodeEditor extends Editor {
    private int caretOffset;

    public CodeEditor(URL url) {
        super(url);
    }

    public int getCaretOffset() {
        return caretOffset;
    }

    /**
     * Moves the caret to the offset plus the column.
     */
    public void gotoOffset(int offset, int column) {
        caretOffset = offset + column;
    }
}
