// Stand-in for the IDE's editor policy, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.fileEditor;

public enum FileEditorPolicy {
    NONE, HIDE_DEFAULT_EDITOR, PLACE_BEFORE_DEFAULT_EDITOR, PLACE_AFTER_DEFAULT_EDITOR
}
