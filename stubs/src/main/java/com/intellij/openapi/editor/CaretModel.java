// Stand-in for the IDE's caret of an editor, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.editor;

public interface CaretModel {
    int getOffset();

    VisualPosition getVisualPosition();
}
