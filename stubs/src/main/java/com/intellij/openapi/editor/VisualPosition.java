// Stand-in for the IDE's visual position in an editor, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.editor;

public class VisualPosition {
    public final int line;
    public final int column;

    public VisualPosition(int line, int column) {
        this.line = line;
        this.column = column;
    }
}
