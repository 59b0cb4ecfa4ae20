/*
 * Opens the session settings dialog on its split view, preset to the selected method, so a split
 * script can be set up for it. If the session already holds a split method equal to the method's
 * key, the user must confirm first. The wording depends on whether that split's script is enabled,
 * and cancelling ends the action. After the dialog, the session is applied only when the dialog
 * reports itself unconfirmed yet dirty.
 */
package com.zendeno.frontend.tree.action;

import com.welneria.framework.gui.OkCancelChoice;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.backend.SplitMethods;
import com.zendeno.backend.method.Config;
import com.zendeno.backend.method.MethodKey;
import com.zendeno.backend.method.SplitMethod;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.settings.SessionSettingsDialog;
import com.zendeno.frontend.settings.split.SplitView;
import com.zendeno.frontend.calltree2.CallTreeView;

import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class SplitWithScriptAction extends TreeMethodAction {
    private static final Icon splitIcon = FrontendUtil.loadImage("split_16.png");

    public SplitWithScriptAction(CallTreeView view) {
        super(view);
        putValue(NAME, FrontendMessages.getMessage("split.with.script.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("split.with.script.description"));
        putValue(SMALL_ICON, splitIcon);
        setEnabled(false);
    }

    @Override
    protected void applyTo(FrameRef method) {

        // do we already have a SplitMethod object?
        MethodKey methodKey = new MethodKey(method);
        MainWindow frame = getFrame();
        SplitMethods splitMethods = frame.getSessionConf().getSplitMethods();
        SplitMethod existingSplitMethod = findExistingSplit(splitMethods, methodKey);
        if (existingSplitMethod != null) {
            String msg;
            if (existingSplitMethod.getScript().isEnabled()) {
                msg = FrontendMessages.getText("split.method.exists.message",
                "The selected method is already set up as a split method. Do you want to edit the existing script?");
            } else {
                msg = FrontendMessages.getText("split.method.exists.disabled.message",
                "The selected method is already set up as a split method, but it is disabled.\n\n" +
                "Do you want to enable the existing split method and edit its script?");
            }
            // With no existing split method this prompt is skipped and the dialog opens directly.
            if (!DialogUtil.showOptionDialog(
                    getHost(), FrontendMessages.getMessage("method.already.split.alert"),
                    msg, OkCancelChoice.OK, OkCancelChoice.CANCEL, JOptionPane.QUESTION_MESSAGE).isAccepted()) {
                return;
            }
        }

        SessionSettingsDialog dialog = SessionSettingsDialog.forWindow(frame.getWindow(), frame);
        dialog.setSessionConf(frame.getSessionConf());
        // The listener receives the view as a general type, hence the cast to SplitView before the
        // method is set.
        dialog.showViewWithListener(SplitView.class, view -> {
            SplitView splitView = (SplitView) view;
            splitView.setMethod(method);
        });
        dialog.setVisible(true);

        // Both flags are read after setVisible returns. A confirmed dialog, or one without
        // changes, leads to no applySession call here.
        if (!dialog.isConfirmed() && dialog.isDirty()) {
            dialog.applySession();
        }
    }

    private SplitMethod findExistingSplit(SplitMethods splitMethods, Config method) {
        // Linear scan that returns the first split method equal to the given key, or null when
        // none match or the list is empty.
        for (Iterator<SplitMethod> it = splitMethods.getMethods().iterator(); it.hasNext(); ) {
            SplitMethod splitMethod = it.next();
            if (splitMethod.equals(method)) {
                return splitMethod;
            }
        }
        return null;
    }
}
