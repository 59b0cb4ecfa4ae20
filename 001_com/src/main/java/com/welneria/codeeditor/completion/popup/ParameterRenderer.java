/*
 * Renders each ProposalCandidate row of a ParameterListPanel as its plain display text, with the
 * signature parameter at the panel's active index in bold. Icons are never shown, and parameters
 * count as selectable or enabled only when the panel holds more than one candidate.
 */
package com.welneria.codeeditor.completion.popup;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.codeeditor.analysis.CompletionItem;
import com.welneria.codeeditor.analysis.ProposalCandidate;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Font;

import javax.swing.Icon;

public class ParameterRenderer extends SuggestionRendererBase {

    private final ParameterListPanel panel;

    public ParameterRenderer(ParameterListPanel panel) {
        super(panel.getEditor());
        this.panel = panel;
    }

    @Override
    protected SignatureFormatter.ParameterAdder createLabelBuilder() {
        return (builder, text, index) -> {
            // The active index is read from the panel on every call, so setInfo must have run
            // before rendering. A null active index leaves every parameter plain, while index 2
            // with active index 2 is added bold.
            Integer activeParameter = panel.getInfo().getActiveParameter();
            if(activeParameter != null && activeParameter == index) {
                builder.add(text, Font.BOLD);
            }
            else {
                builder.add(text);
            }
        };
    }

    @Override
    protected void decorateLabel(StyledLabelBuilder labelBuilder, CompletionItem proposal) {
        labelBuilder.add(getDisplayText(proposal), Font.PLAIN);
    }

    @Override
    protected String getEmptyText() {
        return EditorMessages.getString("no.parameters.label");
    }
    
    @Override
    protected CompletionItem toSuggestion(Object o) {
        // Rows that are not a ProposalCandidate map to null.
        if(o instanceof ProposalCandidate con)
            return con.getItem();
        return null;
    }

    @Override
    protected Icon getIconForKind(int i) {
        return null;
    }
    
    @Override
    protected boolean isParameterSelectable(boolean b, int index) {
        return super.isParameterSelectable(b, index) && hasMultipleParameters();
    }
    
    @Override
    protected boolean isParameterEnabled(boolean b, int index) {
        return super.isParameterEnabled(b, index) && hasMultipleParameters();
    }

    private boolean hasMultipleParameters() {
        return panel.getInfo().getCandidates().size() > 1;
    }
}
