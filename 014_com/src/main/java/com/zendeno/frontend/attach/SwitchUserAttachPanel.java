/*
 * JVM attach panel for a machine reached through a RemoteAgentInstaller. It lists JVMs as the
 * connection's current login user and lets the user switch to another user via su or sudo. The
 * first load returns the list passed to the constructor, and later loads ask the connection. A
 * load failure is reported on the event thread and suppresses further loading until a new user is
 * chosen, which re-enables loading and refreshes the list. The panel also refuses heap dumps under
 * non-root escalation and words its empty-list texts by the connection's CLI state.
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.attach.JvmDescriptor;
import com.zendeno.cli.PerfDataInfo;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.remote2.RemoteAgentInstaller;
import com.zendeno.frontend.remote2.RemoteAgentInstaller.AuthFailedException;
import com.zendeno.frontend.remote2.RemoteAgentInstaller.EscalationMethod;
import com.zendeno.frontend.remote2.RemoteAgentInstaller.ForbiddenException;
import com.zendeno.frontend.remote2.RemoteAgentInstaller.LoginUser;
import com.zendeno.frontend.remote2.RemoteAgentInstaller.PasswordRequiredException;
import com.zendeno.frontend.session.SourceType;

import java.io.IOException;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class SwitchUserAttachPanel extends JvmAttachPanel
{
    public static final String SWITCH_USER_BUTTON_NAME = "switchUserButton";

    public static final String SWITCH_USER_ERROR_TITLE = "Switch user error";
    public static final String SWITCH_USER_ERROR_MESSAGE = "Either the password is incorrect or .zendeno10/agent is not accessible for " +
            "the su user.\n\nPlease check the remote file rights and the password in the \"Switch User\" dialog.";

    private static final Icon USER_ICON = IconLoader.getIcon("user_16.png");

    private RemoteAgentInstaller connection;
    private List<JvmDescriptor> preloadedJvms;

    private JLabel userLabel;
    private JButton switchUserButton;
    private SwitchUserDialog switchUserDialog;

    public SwitchUserAttachPanel(AttachHost attachHost, RemoteAgentInstaller connection, List<JvmDescriptor> preloadedJvms)
    {
        super(attachHost);
        this.connection = connection;
        this.preloadedJvms = preloadedJvms;
        // Components are built only now, after the connection and the preloaded list are set.
        initComponents();
    }

    @Override
    public void setShowing(boolean show)
    {
        if (show) {
            // The label is updated before the base class reloads the list for that user.
            updateUserLabel();
        }
        super.setShowing(show);
    }

    @Override
    public boolean isSelectionValid()
    {
        LoginUser loginUser = connection.getLoginUser();
        // Heap dumps via su or sudo are refused unless the user is root, before any base check
        // runs; for example, sudo as a non-root user plus the heap-dump button gives this message.
        if (getRequestedAttachType() == SourceType.TYPE_ATTACH_HPROF &&
            loginUser.getMethod() != EscalationMethod.NONE &&
            !loginUser.isRoot())
        {
            IconLoader.showMessage(this, "HPROF not supported",
                    "It is not possible to take an HPROF snapshot via su/sudo using a non-root user for security reasons.\n" +
                    " Please connect via SSH as the user that has started the target JVM.", 0);
            return false;
        }
        return super.isSelectionValid();
    }

    private void updateUserLabel()
    {
        userLabel.setText(connection.getLoginUser().toString());
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();

        userLabel = SwingLafUtils.makeTransparentIfStyled(new JLabel(""));
        switchUserButton = new JButton("Switch User");
        switchUserButton.setName(SWITCH_USER_BUTTON_NAME);
        switchUserButton.setIcon(USER_ICON);
    }

    @Override
    protected String getDescriptionHtml()
    {
        return super.getDescriptionHtml() + "<p>Note that HPROF snapshots can only be taken for JVMs that were <b>started with the SSH login user</b>. " +
                "HPROF snapshots require an intermediate file that is written with the access rights of the user that " +
                "has started the JVM. For security reasons it is not possible to transfer file rights to the SSH login " +
                "user for download. No such restriction exists for full profiling sessions.</p>";
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();
        switchUserButton.addActionListener(
                e -> {
                    // Created on the first click and reused on later clicks.
                    if (switchUserDialog == null) {
                        switchUserDialog = new SwitchUserDialog(SwingUtilities.getWindowAncestor(this));
                    }
                    switchUserDialog.setVisible(true);
                    if (!switchUserDialog.isCancelled()) {
                        // A newly chosen user lifts the suppression set by a failed load, and the
                        // list is then reloaded as that user.
                        setLoadingSuppressed(false);
                        connection.setLoginUser(switchUserDialog.getLoginUser());
                        updateUserLabel();
                        refreshJvmList();
                    }
                });
    }

    @Override
    protected void addExtraComponents()
    {
        super.addExtraComponents();
        add(new JLabel("User:"), "gapleft push");
        add(userLabel);
        add(switchUserButton, "gapleft unrel");
    }

    @Override
    protected List<JvmDescriptor> loadJvms()
    {
        // the list passed to the constructor is only used for the first load
        if (preloadedJvms != null) {
            // Called on the loader's background thread. Every handled failure below returns null,
            // which applyJvms treats as no result.
            List<JvmDescriptor> result = preloadedJvms;
            preloadedJvms = null;
            return result;
        }
        try {
            return connection.listJvms();
        } catch (IOException e) {
            e.printStackTrace();
            // With su or sudo the message gains hints: the agent-directory note only for a
            // non-root user, the authentication-method note in every such case.
            boolean useEscalation = connection.getLoginUser().getMethod() != EscalationMethod.NONE;
            StringBuilder message = new StringBuilder("An I/O exception has occurred. The list of running JVMs is not available.");
            if (useEscalation) {
                if (!connection.getLoginUser().isRoot())
                    message
                        .append("\n\nPlease make sure that the directory .zendeno10/agent is accessible for user \"")
                        .append(connection.getLoginUser().getUser()).append("\".");
                message.append("\n\nMaybe the choice of the su/sudo authentication method is incorrect.");
            }
            showError("I/O error", message.toString());
        } catch (AuthFailedException e) {
            showError(SWITCH_USER_ERROR_TITLE, SWITCH_USER_ERROR_MESSAGE);
        } catch (PasswordRequiredException e) {
            showError("Password error", "The password is incorrect. Please change the password in the \"Switch User\" dialog.");
        } catch (ForbiddenException e) {
            showError("Remote JRE error", "No JRE could be found. The list of running JVMs is not available.");
        }
        return null;
    }

    private void showError(final String title, final String message)
    {
        // Runs on the event thread because loadJvms runs in the background. Suppressing loading
        // stops the one-second timer from raising the same error again.
        SwingLafUtils.runOnEdt(
                () -> {
                    setLoadingSuppressed(true);
                    IconLoader.showMessage(this, title, message, 0);
                });
    }

    @Override
    protected String getWarningText()
    {
        PerfDataInfo cliState = connection.getCliState();
        // The no-directory and OK states only note that JVMs may have a different owner; any other
        // state warns that attach may be broken.
        switch (cliState.getStatus()) {
            case NO_DIRECTORY:
            case OK:
                return "{Note\\::b} JVMs on the remote machine may have been started by a different user";
            default:
                return "{Warning\\::b} attach functionality may be broken on the remote machine";
        }
    }

    @Override
    protected String getNoJvmsMessage()
    {
        PerfDataInfo cliState = connection.getCliState();
        switch (cliState.getStatus()) {
            case NO_DIRECTORY:
            case OK:
                return "No running JVMs have been detected that have been started by the current user." +
                       "<br><br> You can use the \"Switch user\" button in the top right corner to show JVMs " +
                       "for a different user.";
            default:
                // Names the directory from the CLI state so the user can check its rights or
                // delete it.
                return "No running JVMs have been detected that have been started by the current user." +
                       "<br><br>If you think that this is incorrect, check the file rights of the directory " +
                       "<b>" + cliState.getDir() + "</b>. If they are inaccessible for the current user, delete the folder " +
                       "and restart the JVM that you would like to profile, then try to attach again.";
        }
    }
}
