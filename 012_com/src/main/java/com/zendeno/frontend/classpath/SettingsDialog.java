/*
 * Abstract base that holds the edited session selection, the owning frontend and an extra action
 * button. createButtons builds a two-branch action whose first branch saves settings and calls
 * onApply and whose second calls onSecondaryAction; addExtraButtons then places that button, so it
 * must run after createButtons. onValidate warns that changes apply at the next start when edits
 * are pending for a session with an open window. onCancel turns a cancel into validateBase for a
 * session frame whose menu bar holder is active.
 */
package com.zendeno.frontend.classpath;

import com.zendeno.frontend.FrontendUtil;
import com.app.ui.BaseDialog;
import com.app.ui.CascadeFrame;
import com.app.ui.MessageDialogs;
import com.app.ui.OkCancelDialog;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.session.AppServices;
import com.zendeno.frontend.session.application.SessionStatus;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Base class for dialogs that edit session settings.
 */
public abstract class SettingsDialog extends OkCancelDialog
{
    /**
     * Fixed 600 by 600 size reported by the preferred-size methods.
     */
    private static final int defaultWidth = 600;
    private static final int defaultHeight = 600;

    private GraphModel frontend;
    private SessionSettings selection;
    private JButton actionButton;
    private Action action;

    protected SettingsDialog(CascadeFrame cascadeFrame, GraphModel frontend)
    {
        super(cascadeFrame);
        this.frontend = frontend;
    }

    protected SettingsDialog(BaseDialog parentDialog, GraphModel frontend)
    {
        super(parentDialog);
        this.frontend = frontend;
    }

    /**
     * Always false at this level.
     */
    public boolean isChangeable()
    {
        return false;
    }

    /**
     * Clears the pending flag before switching, so edits made against the previous selection no
     * longer count as pending for onValidate.
     */
    public void setSelection(SessionSettings selection)
    {
        setPending(false);
        this.selection = selection;
    }

    public SessionSettings getSelection()
    {
        return selection;
    }

    public Action getAction()
    {
        return action;
    }

    public GraphModel getFrontend()
    {
        return frontend;
    }

    /**
     * Must run before addExtraButtons uses actionButton; the action is built from the frontend's
     * owner, so frontend must be non-null by then.
     */
    protected void createButtons()
    {
        super.createButtons();
        action = new com.app.common.core.DualAction(frontend.getOwner(), new AbstractAction() {
            public void actionPerformed(ActionEvent e)
            {
                // Saving happens before onApply on every use of the primary branch.
                AppServices.getInstance().saveSettings();
                onApply();
            }
        }, new AbstractAction() {
            public void actionPerformed(ActionEvent e)
            {
                onSecondaryAction();
            }
        }, null);
        actionButton = new JButton(action);
        actionButton.setMnemonic('G');
        // Clearing the icon leaves the button showing only the action's text.
        actionButton.setIcon(null);
    }

    protected void layoutDialog()
    {
        super.layoutDialog();
        FrontendUtil.enableHelp(this, getHelpKey());
    }

    protected void onApply()
    {
        // override in subclasses
    }

    protected void onSecondaryAction()
    {
        // override in subclasses
    }

    protected void onCancel()
    {
        // All three checks must hold: an open window for the selection, a SessionFrame frontend
        // and an active menu bar holder; only then is validateBase run and the normal cancel
        // skipped.
        if (FrontendApplication.getInstance().hasOpenWindowFor(getSelection()))
        {
            if (frontend instanceof com.zendeno.frontend.SessionFrame)
            {
                if (((com.zendeno.frontend.SessionFrame) frontend).getMenuBarHolder().isActive())
                {
                    validateBase();
                    return;
                }
            }
        }
        super.onCancel();
    }

    protected void onValidate()
    {
        if (FrontendApplication.getInstance().hasOpenWindowFor(getSelection()))
        {
            SessionStatus sessionStatus = AppServices.getInstance().getGlobalSettings().getSessionStatus();
            // Shown only when the global flag allows it and edits are pending; choosing "don't
            // show again" clears the flag and saves at once so the choice persists.
            if (sessionStatus.isShowActiveWarning())
            {
                if (isPending())
                {
                    FrontendApplication.showMessageInternal(getFrontend().getParentFrame(),
                        "This session is currently active. For most session settings,\n" +
                        "changes will be effective the next time this session is started.",
                        2, true);
                    if (MessageDialogs.isDontShowAgainSelected())
                    {
                        sessionStatus.setShowActiveWarning(false);
                        AppServices.getInstance().saveSettings();
                    }
                }
            }
        }
    }

    protected void addExtraButtons(JPanel buttonPanel)
    {
        super.addExtraButtons(buttonPanel);
        buttonPanel.add(actionButton, "tag left, sgy buttons");
    }

    protected int getPreferredWidth()
    {
        return defaultWidth;
    }

    protected int getPreferredHeight()
    {
        return defaultHeight;
    }

    public BaseDialog getView()
    {
        // While hidden, the parent window is returned instead and must be a BaseDialog for the
        // cast to succeed.
        return (BaseDialog) (isVisible() ? this : getParentWindow());
    }
}
