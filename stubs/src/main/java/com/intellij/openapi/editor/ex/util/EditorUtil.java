// Stand-in for the IDE's editor helpers, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.editor.ex.util;

import java.awt.Font;

public class EditorUtil {
    /** The font of the code editor; the stand-in uses the plain monospaced font. */
    public static Font getEditorFont() {
        return new Font(Font.MONOSPACED, Font.PLAIN, 12);
    }
}
