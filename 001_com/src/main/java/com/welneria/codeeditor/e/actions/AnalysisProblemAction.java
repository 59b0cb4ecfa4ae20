/*
 * Renames a symbol through the editor's applyRename and returns the rename key of KeymapManager.
 * setAnalysisProblem must be called first. It stores the symbol and enables the action only for a
 * declaration, and actionPerformed does nothing while the action is disabled.
 */
package com.welneria.codeeditor.e.actions;

import com.welneria.codeeditor.action.EditorAction;
import com.welneria.codeeditor.analysis.AnalysisResult;
import com.welneria.codeeditor.completion2.BaseCodeEditor;
import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

/**
 * Action to rename symbols
 */
public class AnalysisProblemAction extends EditorAction<BaseCodeEditor> {
    private AnalysisResult.SymbolInfo analysisProblem;

    public AnalysisProblemAction(BaseCodeEditor editor) {
        super(editor);
        putValue(SMALL_ICON, CommonIcons.EMPTY_ICON);
    }

    @Override
    protected String getActionKey() {
        return KeymapManager.rename;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (isEnabled()) {
            getEditor().applyRename(analysisProblem);
        }
    }

    public void setAnalysisProblem(AnalysisResult.SymbolInfo analysisProblem) {
        this.analysisProblem = analysisProblem;
        // A null argument throws here, because isDeclaration is called on it.
        setEnabled(analysisProblem.isDeclaration());
    }
}
