/*
 * Lists analysis results in a popup and passes the chosen one to the editor's applyQuickFix, for
 * both quick fixes and refactorings. showProblems records which source the list came from. The
 * cell renderer uses that source's label on the single placeholder row shown when the list is
 * empty. A single click accepts a row.
 */
package com.welneria.codeeditor.completion.popup;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.codeeditor.analysis.AnalysisResult2;
import com.welneria.codeeditor.completion2.BaseCodeEditor;
import com.welneria.codeeditor.completion2.EditorActionSupport;
import com.welneria.codeeditor.config.EditorModel;
import com.jidesoft.list.StyledListCellRenderer;

import java.awt.Component;
import java.util.List;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Popup window for displaying quick fixes and refactoring suggestions.
 */
public class ProblemSuggestionPopup extends SuggestionPopupBase {
    /**
     * Read by the renderer only for the NO_ITEMS_MARKER row; showProblems sets it before the rows
     * are replaced.
     */
    private ProblemSource currentSource;

    public ProblemSuggestionPopup(BaseCodeEditor<? extends EditorActionSupport, ? extends EditorModel> editor) {
        super(editor);
    }

    public void showProblems(List<AnalysisResult2> problems, ProblemSource source) {
        this.currentSource = source;
        // At least one visible row, because an empty list still shows the marker row; three
        // problems give three rows, with the first one selected.
        int rowCount = Math.max(problems.size(), 1);
        setItems(problems, rowCount, 0);
    }

    @Override
    protected void onItemChosen(Object item) {
        // acceptSelection can pass the marker row when it is the only entry, so anything that is
        // not an AnalysisResult2 is ignored.
        if (item instanceof AnalysisResult2) {
            AnalysisResult2 problem = (AnalysisResult2) item;
            BaseCodeEditor owner = getEditor();
            // Apply the quick fix
            owner.applyQuickFix(problem);
        }
    }

    @Override
    protected boolean shouldAcceptOnClick() {
        return true;
    }

    @Override
    protected ListCellRenderer createCellRenderer() {
        return new ProblemCellRenderer();
    }

    private class ProblemCellRenderer extends StyledListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The focus flag is taken from the selection, so the selected row paints as focused
            // while keyboard focus stays in the editor.
            return super.getListCellRendererComponent(list, value, index, isSelected, isSelected);
        }

        @Override
        protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
            Object display = resolveValue(value);
            super.customizeStyledLabel(list, display, index, isSelected, hasFocus);
        }

        /**
         * Problems display their name, the marker displays the source label, and any other value
         * passes through unchanged.
         */
        private Object resolveValue(Object raw) {
            if (raw instanceof AnalysisResult2) {
                AnalysisResult2 problem = (AnalysisResult2) raw;
                return problem.getName();
            }
            if (raw == SuggestionPopupBase.NO_ITEMS_MARKER) {
                return currentSource.getLabel();
            }
            return raw;
        }
    }

    public enum ProblemSource {
        QUICK_FIXES(EditorMessages.getString("no.quick.fixes.label")),
        REFACTORINGS(EditorMessages.getString("no.refactorings.label"));

        private final String label;

        ProblemSource(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }
}
