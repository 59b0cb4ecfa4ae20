/*
 * Abstract base for completion popups that plugs a subclass-supplied item renderer into the shared
 * suggestion list. Its defaults do nothing: choosing an item has no effect, keys are not consumed,
 * and accepting a row by mouse needs a double click.
 */
package com.welneria.codeeditor.completion.popup;

import com.welneria.codeeditor.completion2.BaseCodeEditor;
import com.welneria.codeeditor.completion2.EditorActionSupport;
import com.welneria.codeeditor.config.EditorContext2;
import com.welneria.codeeditor.config.EditorModel;

import java.awt.event.KeyEvent;

import javax.swing.ListCellRenderer;

public abstract class CompletionPopupBase extends SuggestionPopupBase {
    public CompletionPopupBase(BaseCodeEditor<? extends EditorActionSupport, ? extends EditorModel> editor) {
        super(editor);
    }

    protected abstract SuggestionRendererBase getItemRenderer();

    public abstract void refresh();

    @Override
    protected void onItemChosen(Object item) {
    }

    @Override
    protected boolean shouldAcceptOnClick() {
        return false;
    }

    public boolean handleKey(KeyEvent event) {
        return false;
    }

    protected EditorContext2 getCompletionContext() {
        return getEditor().getConfig();
    }

    @Override
    protected ListCellRenderer createCellRenderer() {
        return getItemRenderer();
    }
}
