/*
 * Dialog that keeps a DocumentModel and a title, returns them as its context and help key, and
 * builds a new EditorPanel from them each time createEditor calls getCredentials.
 */
package com.welneria.editor;

import com.welneria.manifest.model.DocumentModel;

import java.awt.Window;

public abstract class EditorWindow extends AbstractTextEditorDialog {
    private DocumentModel source;
    private String title;

    public EditorWindow(Window owner, DocumentModel source, String title) {
        super(owner);
        this.source = source;
        this.title = title;
    }

    @Override
    public DocumentModel createContext() {
        return source;
    }

    @Override
    protected String getHelpKey() {
        return title;
    }

    protected EditorPanel getCredentials() {
        return new EditorPanel(source, title);
    }

    @Override
    protected EditorView createEditor() {
        return getCredentials();
    }
}
