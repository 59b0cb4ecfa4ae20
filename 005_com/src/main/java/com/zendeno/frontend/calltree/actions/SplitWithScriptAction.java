package com.zendeno.frontend.calltree.actions;

import com.welneria.framework.gui.ConfirmChoice;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.panels.SessionSettingsDialog;
import com.zendeno.frontend.methodviews.SplitMethodsView;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.settings.SplitScriptSettings;
import com.zendeno.b.a.signature.MethodSpec;
import com.zendeno.b.a.signature.ScriptMethod;
import com.zendeno.b.a.signature.SplitScriptMethod;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * An action that can add a split method to the call tree recording configuration.
 */
public class SplitWithScriptAction extends MethodTreeAction {
    private static final Icon icon = DialogUtil.loadIcon("split_16.png");

    /**
     * Constructs a new {@link SplitWithScriptAction} instance.
     *
     * @param panel the owner panel
     */
    public SplitWithScriptAction(CallTreeContext panel) {
        super(panel);
        setActionName(CommonMessages.getString("split.with.script.action"));
        putValue(Action.SHORT_DESCRIPTION, CommonMessages.getString("split.with.script.description"));
        putValue(Action.SMALL_ICON, icon);
        setEnabled(false);
    }

    /**
     * Adds the specified method to split methods. If the method is already a split method, the user is asked
     * whether to edit the existing one. The session settings are then opened with the split methods view.
     *
     * @param descriptor the selected method
     */
    @Override
    protected void perform(MethodDescriptor2 descriptor) {
        // The new split is used only for the equality lookup; the view receives the descriptor
        // instead.
        SplitScriptMethod split = new SplitScriptMethod(descriptor);
        FrontendContext frame = getFrame();
        ScriptMethod existingSplit = findExistingSplit(frame.getSessionConf().getSplitSettings(), split);
        if (existingSplit != null) {
            String message;
            // The question asked depends on whether the existing split script is enabled.
            if (existingSplit.getScript().isEnabled()) {
                message = CommonMessages.getText("split.method.exists.message", "The selected method is already set up as a split method. Do you want to edit the existing script?");
            } else {
                message = CommonMessages.getText("split.method.exists.disabled.message", "The selected method is already set up as a split method, but it is disabled.\n\nDo you want to enable the existing split method and edit its script?");
            }
            // Cancelling at this point leaves the settings untouched.
            if (!DialogUtil.showMessage(getPanel(), CommonMessages.getString("method.already.split.alert"), message, ConfirmChoice.OK, ConfirmChoice.CANCEL, 3).isAccepted()) {
                return;
            }
        }
        SessionSettingsDialog sessionSettingsDialog = SessionSettingsDialog.forWindow(frame.getWindow(), frame);
        sessionSettingsDialog.setSessionConf(frame.getSessionConf());
        // The callback toggles the split method once the split methods view opens.
        sessionSettingsDialog.openViewWithCallback(SplitMethodsView.class, v -> ((SplitMethodsView)v).toggleSplitMethod(descriptor));

        sessionSettingsDialog.setVisible(true);
        // Settings are persisted only when the dialog was confirmed and something actually
        // changed.
        if (!sessionSettingsDialog.isCancelled()) {
            if (sessionSettingsDialog.isModified()) {
                sessionSettingsDialog.persist();
            }
        }
    }

    private ScriptMethod findExistingSplit(SplitScriptSettings split, MethodSpec descriptor) {
        for (ScriptMethod method : split.getScriptMethods()) {
            if (method.equals(descriptor)) {
                return method;
            }
        }
        return null;
    }
}
