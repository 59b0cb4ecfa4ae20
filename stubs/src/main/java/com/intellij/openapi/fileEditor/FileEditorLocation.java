// Stand-in for the IDE's editor location, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.fileEditor;

public interface FileEditorLocation extends Comparable<FileEditorLocation> {
    FileEditor getEditor();
}
