/*
 * Opens the split script editor for the selected method, after asking the user when that method is
 * already a split method in the session's split settings. Matching uses a CallInfoFilter built
 * from the selection together with equals. The question shown depends on whether the existing
 * split is enabled. The settings dialog is loaded from the session config and pointed at the split
 * script page for the selection. It is saved only when the user confirms it and it has changes.
 */
package com.zendeno.frontend.tree.actions;

import com.welneria.framework.gui.DialogChoice;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.dialogs.split.SplitScriptEditor;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.calltree.node.CallTreeView;
import com.zendeno.model.SplitSettings;
import com.zendeno.model.filters.CallInfoFilter;
import com.zendeno.model.filters.MethodFilter;
import com.zendeno.model.filters.SplitMethodFilter;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

public class SplitWithScriptAction extends InstrumentableTreeAction {
    private final static Icon ICON = Resources.loadIcon("split_16.png");

    public SplitWithScriptAction(CallTreeView owner) {
        super(owner);
        setActionName(CommonViewsMessages.getString("split.with.script.action"));
        putValue(Action.SHORT_DESCRIPTION, CommonViewsMessages.getString("split.with.script.description"));
        putValue(Action.SMALL_ICON, ICON);
        setEnabled(false);
    }
    
    @Override
    protected void performOn(MethodDescriptor2 selection) {
        CallInfoFilter split = new CallInfoFilter(selection);
        FrontendFrame mainFrame = getFrontend();
        SplitSettings settings = mainFrame.getSessionConf().getSplitSettings();
        // null means no equal split exists, and in that case the editor opens without a question.
        SplitMethodFilter existingSplit = findExistingSplit(settings, split);
        if (existingSplit != null) {
            String message;
            if (existingSplit.getState().isEnabled()) {
                message = CommonViewsMessages.getText("split.method.exists.message", "The selected method is already set up as a split method. Do you want to edit the existing script?");
            } else {
                message = CommonViewsMessages.getText("split.method.exists.disabled.message", "The selected method is already set up as a split method, but it is disabled.\n\nDo you want to enable the existing split method and edit its script?");
            }
            // Cancelling here leaves the settings untouched and skips the editor.
            if (!Resources.showOptionDialog(getView(), CommonViewsMessages.getString("method.already.split.alert"), message, DialogChoice.OK, DialogChoice.CANCEL, JOptionPane.QUESTION_MESSAGE).isConfirmed()) {
                return;
            }
        }
        
        Messages2 dialog = FrontendMessages.getMessage(mainFrame.getAppFrame(), mainFrame);
        dialog.loadConfig(mainFrame.getSessionConf());
        // The callback receives the SplitScriptEditor page and hands it the selected method.
        dialog.configure(SplitScriptEditor.class, d -> ((SplitScriptEditor) d).setCallInfo(selection));
        dialog.setVisible(true);
        
        // Both conditions must hold, so a cancelled dialog or one without changes is not saved.
        if (!dialog.isCancelled() && dialog.hasChanges()) {
            dialog.save();
        }
    }

    private SplitMethodFilter findExistingSplit(SplitSettings settings, MethodFilter split) {
        // Returns the first equal entry, and an empty split list gives null.
        for (SplitMethodFilter smf: settings.getSplits()) {
            if (smf.equals(split)) {
                return smf;
            }
        }
        
        return null;
    }
}
