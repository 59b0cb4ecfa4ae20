/*
 * Adds an "Export entire tree" checkbox to the generic export dialog and keeps its state in the
 * export settings. The box is placed on the toolbar only when the view's isExpandAll is true, and
 * loadSettings selects it only under the same condition.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.frontend.widgets.ExportDialog;

import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Special export dialog that has the <i>Export entire tree</i> as additional option.
 */
public class ExportEntireTreeDialog extends ExportDialog<TreeViewBase> {

    public static final String COMPONENT_NAME = "exportEntireTree";

    private JCheckBox exportCheckBox;

    public ExportEntireTreeDialog(Window owner, TreeViewBase view) {
        super(owner, view);
    }

    @Override
    protected void wrapWithToolBar(JPanel toolBar) {
        // The box is created even when it stays hidden, because loadSettings and saveSettings use
        // it without a null check.
        exportCheckBox = new JCheckBox("Export entire tree");
        exportCheckBox.setName(COMPONENT_NAME);
        if (getView().isExpandAll()) {
            toolBar.add(exportCheckBox);
        }
        super.wrapWithToolBar(toolBar);
    }

    @Override
    protected void loadSettings() {
        super.loadSettings();
        exportCheckBox.setSelected(getView().isExpandAll() && getSettings().isExportEntireTree());
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        // A hidden box was cleared by loadSettings, so in that case false is stored.
        getSettings().setExportEntireTree(exportCheckBox.isSelected());
    }

}
