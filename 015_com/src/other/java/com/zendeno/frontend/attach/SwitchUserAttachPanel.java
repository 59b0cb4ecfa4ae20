/*
 * Lists JVMs on a remote machine through a RemoteAgentAttacher, whose login configuration decides
 * which user's JVMs are visible. The first load returns a preloaded list once; later loads query
 * the attacher, and any failure shows an error and pauses reloading. A Switch User dialog replaces
 * the login configuration, unpauses the panel and reloads the table. Heap dump requests through
 * su/sudo as a non-root user are refused before the base readiness checks run.
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.gui.EditorUiUtils;
import com.zendeno.attach.JavaProcess;
import com.zendeno.cli.DirectoryCheckResult;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.remote.RemoteAgentAttacher;
import com.zendeno.frontend.startcenter.StartCenterResult;

import java.io.IOException;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class SwitchUserAttachPanel
extends AbstractAttachPanel {
    public static final String SWITCH_USER_BUTTON_NAME = "switchUserButton";
    public static final String SWITCH_USER_ERROR_TITLE = "Switch user error";
    public static final String SWITCH_USER_ERROR_MESSAGE = "Either the password is incorrect or .zendeno11/agent is not accessible for the su user.\n\nPlease check the remote file rights and the password in the \"Switch User\" dialog.";
    private static final Icon userIcon = Dialogs.loadIcon("user_16.png");
    private RemoteAgentAttacher jvmSource;
    /**
     * A preloaded list that loadJvms returns once; after that the field is null and every load
     * queries jvmSource.
     */
    private List<JavaProcess> cachedJvms;
    private JLabel userLabel;
    private JButton switchUserButton;
    private SwitchUserDialog switchUserDialog;

    public SwitchUserAttachPanel(AttachHost attachHost, RemoteAgentAttacher remoteAgentAttacher, List<JavaProcess> list) {
        super(attachHost);
        this.jvmSource = remoteAgentAttacher;
        this.cachedJvms = list;
        // buildUi runs only after the fields above are set, as the base constructor does not call
        // it.
        this.buildUi();
    }

    @Override
    public void setShown(boolean shown) {
        if (shown) {
            // The user label is refreshed before the base class starts reloading.
            this.updateUserLabel();
        }
        super.setShown(shown);
    }

    @Override
    public boolean isReady() {
        RemoteAgentAttacher.LoginConfig loginConfig = this.jvmSource.getLoginConfig();
        // The heap dump check comes first and applies only when escalation is used and the login
        // user is not root; all other cases fall through to the base checks.
        if (this.getPendingType() == StartCenterResult.TYPE_ATTACH_HPROF && loginConfig.getEscalation() != RemoteAgentAttacher.EscalationMode.NONE && !loginConfig.isRoot()) {
            Dialogs.showMessage(this, "HPROF not supported", "It is not possible to take an HPROF snapshot via su/sudo using a non-root user for security reasons.\n Please connect via SSH as the user that has started the target JVM.", 0);
            return false;
        }
        return super.isReady();
    }

    private void updateUserLabel() {
        this.userLabel.setText(this.jvmSource.getLoginConfig().toString());
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        this.userLabel = EditorUiUtils.styleValueLabel(new JLabel(""));
        this.switchUserButton = new JButton("Switch User");
        this.switchUserButton.setName(SWITCH_USER_BUTTON_NAME);
        this.switchUserButton.setIcon(userIcon);
    }

    @Override
    protected String getHeapDumpHint() {
        return super.getHeapDumpHint() + "<p>Note that HPROF snapshots can only be taken for JVMs that were <b>started with the SSH login user</b>. HPROF snapshots require an intermediate file that is written with the access rights of the user that has started the JVM. For security reasons it is not possible to transfer file rights to the SSH login user for download. No such restriction exists for full profiling sessions.</p>";
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // The dialog is created on first use and reused. Only a confirmed dialog unpauses the
        // panel, stores the new login and reloads from scratch.
        this.switchUserButton.addActionListener(actionEvent -> {
            if (this.switchUserDialog == null) {
                this.switchUserDialog = new SwitchUserDialog(SwingUtilities.getWindowAncestor(this));
            }
            this.switchUserDialog.setVisible(true);
            if (!this.switchUserDialog.isCanceled()) {
                this.setPaused(false);
                this.jvmSource.setLoginConfig(this.switchUserDialog.getLoginConfig());
                this.updateUserLabel();
                this.refreshJvms();
            }
        });
    }

    @Override
    protected void addExtraComponents() {
        super.addExtraComponents();
        // gapleft push moves the user controls to the right end of the header row.
        this.add(new JLabel("User:"), "gapleft push");
        this.add(this.userLabel);
        this.add(this.switchUserButton, "gapleft unrel");
    }

    @Override
    protected List<JavaProcess> loadJvms() {
        // The cached list is handed out once and then cleared.
        if (this.cachedJvms != null) {
            List<JavaProcess> list = this.cachedJvms;
            this.cachedJvms = null;
            return list;
        }
        try {
            return this.jvmSource.listJvms();
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            // The message grows with the login setup. With escalation and a non-root user, both
            // the directory hint and the authentication hint are added; with escalation as root,
            // only the authentication hint is added.
            boolean escalated = this.jvmSource.getLoginConfig().getEscalation() != RemoteAgentAttacher.EscalationMode.NONE;
            StringBuilder stringBuilder = new StringBuilder("An I/O exception has occurred. The list of running JVMs is not available.");
            if (escalated) {
                if (!this.jvmSource.getLoginConfig().isRoot()) {
                    stringBuilder.append("\n\nPlease make sure that the directory .zendeno11/agent is accessible for user \"").append(this.jvmSource.getLoginConfig().getUser()).append("\".");
                }
                stringBuilder.append("\n\nMaybe the choice of the su/sudo authentication method is incorrect.");
            }
            this.showError("I/O error", stringBuilder.toString());
        }
        catch (RemoteAgentAttacher.PrivilegeException privilegeException) {
            this.showError("Switch user error", "Either the password is incorrect or .zendeno11/agent is not accessible for the su user.\n\nPlease check the remote file rights and the password in the \"Switch User\" dialog.");
        }
        catch (RemoteAgentAttacher.PasswordRequiredException passwordRequiredException) {
            this.showError("Password error", "The password is incorrect. Please change the password in the \"Switch User\" dialog.");
        }
        catch (RemoteAgentAttacher.SshSessionException sshSessionException) {
            this.showError("Remote JRE error", "No JRE could be found. The list of running JVMs is not available.");
        }
        // Every failure path returns null. filterJvms treats that as no JVMs, and showError has
        // paused the panel so the timer does not repeat the error.
        return null;
    }

    private void showError(String title, String message) {
        // loadJvms runs on a worker thread, so pausing and the message dialog are moved to the
        // event dispatch thread.
        EditorUiUtils.runOnEdt(() -> {
            this.setPaused(true);
            Dialogs.showMessage(this, title, message, 0);
        });
    }

    @Override
    protected String getWarningText() {
        // NO_DIRECTORY and OK lead to a note about other users' JVMs; every other status leads to
        // a warning that attach may be broken.
        switch (this.jvmSource.getCliResult().getStatus()) {
            case NO_DIRECTORY: 
            case OK: {
                return "{Note\\::b} JVMs on the remote machine may have been started by a different user";
            }
        }
        return "{Warning\\::b} attach functionality may be broken on the remote machine";
    }

    @Override
    protected String getNoJvmsText() {
        DirectoryCheckResult checkResult = this.jvmSource.getCliResult();
        switch (checkResult.getStatus()) {
            case NO_DIRECTORY: 
            case OK: {
                return "No running JVMs have been detected that have been started by the current user.<br><br> You can use the \"Switch user\" button in the top right corner to show JVMs for a different user.";
            }
        }
        // For other statuses the directory from the check result is named, so the user can inspect
        // its rights.
        return "No running JVMs have been detected that have been started by the current user.<br><br>If you think that this is incorrect, check the file rights of the directory <b>" + checkResult.getDirectory() + "</b>. " + "If they are inaccessible for the current user, delete the folder and restart the JVM that you would like to profile, then try to attach again.";
    }
}
