// Stand-in for the IDE's text file editor, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;

public interface TextEditor extends FileEditor {
    Editor getEditor();
}
