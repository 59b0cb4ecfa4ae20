package com.welneria.codeeditor.completion.popup;

import com.welneria.codeeditor.analysis.CompletionItem;
import com.welneria.codeeditor.completion2.BaseCodeEditor;
import com.welneria.codeeditor.completion2.EditorActionSupport;
import com.welneria.codeeditor.config.EditorModel;

import java.util.List;

/**
 * The code completion popup: lists the completion items found at the caret; the chosen item is
 * applied to the text by the editor's analyzer.
 */
public class CodePopup extends CompletionPopupBase {
    private SuggestionRendererBase renderer;

    public CodePopup(BaseCodeEditor<? extends EditorActionSupport, ? extends EditorModel> editor) {
        super(editor);
    }

    /**
     * Created on first use, because the base class asks for it while it is being constructed.
     */
    @Override
    protected SuggestionRendererBase getItemRenderer() {
        if (renderer == null) {
            renderer = new CompletionSuggestionRenderer(getEditor());
        }
        return renderer;
    }

    /**
     * Shows the items with as many rows as the lookup height setting allows; the first item is
     * selected.
     */
    public void setItems(List<CompletionItem> items) {
        setItems(items, getCompletionContext().getLookupHeight(), 0);
    }

    public void applyItem(CompletionItem item) {
        getEditor().getAnalyzer().applyEdit(item);
    }

    @Override
    protected void onItemChosen(Object item) {
        if (item instanceof CompletionItem) {
            applyItem((CompletionItem) item);
        }
    }

    /** Asks for the completions again after the text at the caret changed. */
    @Override
    public void refresh() {
        getEditor().showCompletion(false, false);
    }
}
