/*
 * Shows the overloads of a call as a popup list. setInfo loads an Occurrence's candidates and
 * selection into the inherited list. ParameterRenderer draws each row and reads the same
 * Occurrence back through getInfo. Choosing a row hands that candidate's item to the editor's
 * analyzer, and refresh asks the editor to show its parameter hints again.
 */
package com.welneria.codeeditor.completion.popup;

import com.welneria.codeeditor.analysis.Occurrence;
import com.welneria.codeeditor.analysis.ProposalCandidate;
import com.welneria.codeeditor.config.EditorModel;
import com.welneria.codeeditor.completion2.BaseCodeEditor;
import com.welneria.codeeditor.completion2.EditorActionSupport;

import javax.swing.ListCellRenderer;

public class ParameterListPanel extends CompletionPopupBase {

    private Occurrence model;

    public ParameterListPanel(BaseCodeEditor<? extends EditorActionSupport, ? extends EditorModel> editor) {
        super(editor);
    }

    public void setInfo(Occurrence info) {
        model = info;
        
        // The count passed to setItems is never below 1, so an Occurrence with no candidates still
        // yields a count of 1.
        int parameterCount = Math.max(info.getCandidates().size(), 1);
        
        setItems(info.getCandidates(), parameterCount, info.getSelection());
    }

    public Occurrence getInfo() {
        return model;
    }
    
    @Override
    protected void onItemSelected(Object selectedValue) {
        if (selectedValue instanceof ProposalCandidate con) {
            getEditor().getAnalyzer().applyEdit(con.getItem());
        }
    }

    @Override
    protected SuggestionRendererBase getItemRenderer() {
        return new ParameterRenderer(this);
    }

    @Override
    public void refresh() {
        getEditor().showParameterHints();
    }

    @Override
    protected ListCellRenderer createCellRenderer() {
        return getItemRenderer();
    }
}
