/*
 * Header control that shows the current login user and, when triggered, asks for another user and
 * applies it to the owning attach panel. The user is stored in the owner's settings, and the label
 * text is read back from them after each change.
 */
package com.zendeno.frontend.attach.containers;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.docker.SshLoginUser;

import java.awt.Window;

import javax.swing.Icon;

public class SwitchUserAction extends HeaderPanelBase {
    public static final String SWITCH_USER_BUTTON_NAME = "switchUserButton";
    private final AbstractAttachPanel owner;
    private boolean remote;
    /**
     * Created on first use and reused afterwards, so later prompts open the same dialog instance.
     */
    private SwitchUserPrompt dialog;

    private static final Icon icon = DialogUtil.loadIcon("user_16.png");
    public static final String USER_SWITCHER_LABEL_NAME = "userSwitcherLabel";

    public SwitchUserAction(AbstractAttachPanel owner, boolean remote) {
        super(owner);
        this.owner = owner;
        this.remote = remote;
    }

    protected String getUserLabel() {
        return owner.getSettings().getLoginUser().getDisplayText(remote);
    }

    protected void applyCredentials(SshLoginUser user) {
        owner.getSettings().setLoginUser(user);
    }

    @Override
    protected String getTitle() {
        return remote ? FrontendMessages.getMessage("remote.user.label") : FrontendMessages.getMessage("local.user.label");
    }

    @Override
    protected String getDescription() {
        return FrontendMessages.getMessage("switch.user.action");
    }

    @Override
    protected String getLabel() {
        return SWITCH_USER_BUTTON_NAME;
    }

    @Override
    protected Icon getIcon() {
        return icon;
    }

    @Override
    protected void onAction() {
        AbstractAttachPanel panel = getOwner();

        // The remote flag picks SwitchUserDialog2 or SwitchUserDialog, and the choice is made only
        // once per action.
        if (dialog == null) {
            Window parent = findWindow();
            dialog = remote ? new SwitchUserDialog2(parent) : new SwitchUserDialog(parent);
        }

        // A null result leaves the settings, the JVM list and the label unchanged.
        SshLoginUser user = dialog.getCredentials();
        if (user != null) {
            panel.setRemoteErrorShown(false);
            panel.showRemoteHelp();

            // Credentials are stored before refreshJvms so the refresh runs as the new user; the
            // label is updated last from the stored settings.
            applyCredentials(user);
            panel.refreshJvms();

            switchUser();
        }
    }

    @Override
    protected String getName() {
        return USER_SWITCHER_LABEL_NAME;
    }

    /**
     * Reads the display text from the owner's settings, so it shows whichever user was applied
     * last.
     */
    public void switchUser() {
        setLabelText(getUserLabel());
    }

}
