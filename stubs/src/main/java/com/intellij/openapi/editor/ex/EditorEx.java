// Stand-in for the IDE's extended text editor, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;

public interface EditorEx extends Editor {
    void reinitSettings();
}
