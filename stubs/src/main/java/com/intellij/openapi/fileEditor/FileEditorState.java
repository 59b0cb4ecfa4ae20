// Stand-in for the IDE's editor state, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.fileEditor;

public interface FileEditorState {
    FileEditorState INSTANCE = (otherState, level) -> true;

    boolean canBeMergedWith(FileEditorState otherState, FileEditorStateLevel level);
}
