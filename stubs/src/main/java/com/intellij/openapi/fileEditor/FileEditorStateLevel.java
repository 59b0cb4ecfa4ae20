// Stand-in for the IDE's editor state level, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.fileEditor;

public enum FileEditorStateLevel {
    FULL, UNDO, NAVIGATION
}
