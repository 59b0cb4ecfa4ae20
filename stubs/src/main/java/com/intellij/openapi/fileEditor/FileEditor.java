// Stand-in for the IDE's file editor, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.fileEditor;

import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;

import java.beans.PropertyChangeListener;
import javax.swing.JComponent;

public interface FileEditor extends UserDataHolder, Disposable {
    JComponent getComponent();

    JComponent getPreferredFocusedComponent();

    String getName();

    FileEditorState getState(FileEditorStateLevel level);

    void setState(FileEditorState state);

    boolean isModified();

    boolean isValid();

    void selectNotify();

    void deselectNotify();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    BackgroundEditorHighlighter getBackgroundHighlighter();

    FileEditorLocation getCurrentLocation();

    StructureViewBuilder getStructureViewBuilder();
}
