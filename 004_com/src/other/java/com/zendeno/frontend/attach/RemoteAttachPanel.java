/*
 * Lists attachable JVMs on a remote machine or inside a Docker container through a shared
 * RemoteAttach object, on top of the AttachPanel list and overlay machinery. loadJvms receives a
 * SwingWorker and posts its UI changes with GuiUtils.runOnEdt or runLaterOnEdt. Two header actions
 * open a SwitchUserDialog or a DockerContainerDialog; each is created once and reused. After a
 * change, these actions reset or reattach the container and clear the busy state. The state field
 * remembers which overlay, searching or JRE error, is currently installed.
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.gui.ActionRowPanel;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.ProgressDialog2;
import com.welneria.framework.gui.StyledLabelUtil;
import com.install4j.api.Util;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.agent.util.common.lang.base.ContainerUtils;
import com.zendeno.attach.AttachableInfo;
import com.zendeno.cli.PerfData;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.docker.DockerContainer;
import com.zendeno.frontend.docker.DockerManager;
import com.zendeno.frontend.docker.ErrorReporter;
import com.zendeno.frontend.docker.ProgressListener;
import com.zendeno.frontend.docker.RemoteAttach;

import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

/**
 * Lists JVMs in a Docker container or over an SSH connection.
 */
public class RemoteAttachPanel extends AttachPanel {
    public static final String switchUserButtonName = "switchUserButton";
    public static final String switchContainerButtonName = "switchContainerButton";

    public static final String switchUserErrorTitle = FrontendMessages.getMessage("switch.user.error.alert");
    /**
     * The {0} placeholder is filled with the agent directory path ".zendeno12/agent", the same
     * path used in the I/O error hint in loadJvms.
     */
    public static final String sshSwitchUserErrorMessage = FrontendMessages.buildText("ssh.switch.user.error.message", "Either the password is incorrect or {0,comment:directory path} is not accessible for the su user.\n\nPlease check the remote file rights and the password in the \"Switch User\" dialog.").format(".zendeno12/agent");
    private static final Icon userIcon = FrontendUi.loadImage("user_16.png");
    private static final Icon containerIcon = FrontendUi.loadImage("container_16.png");

    /**
     * Values returned by getTimeout, chosen by whether remoteAttach has agent info.
     */
    private static final int shortDelay = 2_000;
    private static final int longDelay = 5_000;
    private RemoteAttach remoteAttach;
    /**
     * A list handed in by the creator; loadJvms uses it for the first load only and then nulls it,
     * so later loads query the remote side.
     */
    private List<AttachableInfo> jvms;
    private ActionRowPanel switchUserButton;
    private ActionRowPanel switchContainerButton;
    private SwitchUserDialog switchUserDialog;
    private DockerContainerDialog dockerDialog;
    private JPanel jrePanel;
    /**
     * Which overlay was last installed by showSearching or showJreError; null when neither is, so
     * the next call rebuilds the overlay.
     */
    private PanelState state;

    public RemoteAttachPanel(AttachPanelListener listener, RemoteAttach remoteAttach, List<AttachableInfo> jvms) {
        super(listener);
        this.remoteAttach = remoteAttach;
        this.jvms = jvms;
        buildPanel();
    }

    protected AttachPanelListener getParentPanel() {
        // Calls super.getModel, not the override below, which itself delegates here; the result is
        // cast to AttachPanelListener and used to close the dialog on fatal I/O errors.
        return (AttachPanelListener)super.getModel();
    }

    @Override
    public void onVisibilityChange(boolean visible) {
        // On show, the user and container labels are refreshed from remoteAttach before the
        // superclass reacts; on hide, refreshing is stopped after it.
        if (visible) {
            updateUserLabel();
            showContainer(remoteAttach.getAgentInfo());
        }
        super.onVisibilityChange(visible);
        if (!visible) {
            stopRefresh();
        }
    }

    private void updateUserLabel() {
        switchUserButton.getLabel().setText(remoteAttach.getLoginInfo().toString());
    }

    private void showContainer(DockerContainer container) {
        // A null container shows the "no container selected" text; otherwise the container's label
        // is applied as styled text.
        String html = container == null ? FrontendMessages.getMessage("no.container.selected.label") : container.getLabel();
        StyledLabelBuilder.setStyledText(switchContainerButton.getLabel(), html);
    }

    @Override
    protected void layoutHeader() {
        super.layoutHeader();
        switchUserButton = createAction(userIcon, FrontendMessages.getMessage("switch.user.action"), switchUserButtonName, e -> onSwitchUser());
        switchContainerButton = createAction(containerIcon, FrontendMessages.getMessage("select.container.action"), switchContainerButtonName, e -> onSelectContainer());

        jrePanel = new JPanel(new MigLayout("insets 0, wrap", "[align 50%]"));
        jrePanel.setOpaque(false);
        jrePanel.add(new JLabel(FrontendMessages.getMessage("ssh.remote.jre.error.message")));
        // If askJavaHome returns true, the busy state and indicator are cleared; on false nothing
        // changes.
        jrePanel.add(new HyperlinkButton(FrontendMessages.getMessage("enter.path.to.jre.label"), e -> {
            if (remoteAttach.askJavaHome()) {
                setBusy(false);
                hideBusyIndicator();
            }
        }));
    }

    @Override
    protected int getTimeout() {
        // Waits longer while a container is selected.
        return remoteAttach.getAgentInfo() != null ? longDelay : shortDelay;
    }

    private ActionRowPanel createAction(Icon icon, String text, String name, ActionListener actionListener) {
        ActionRowPanel actionRowPanel = new ActionRowPanel();
        actionRowPanel.getLabel().setIcon(icon);
        HyperlinkButton button = new HyperlinkButton(text, actionListener);
        button.setName(name);
        actionRowPanel.setButton(button);
        return actionRowPanel;
    }

    @Override
    protected String getDescription() {
        return super.getDescription() + FrontendMessages.getHtml("ssh.attach.hprof.description",
                "<p>Note that HPROF snapshots can only be taken for JVMs that " +
                        "were <b>started with the SSH login user</b>. HPROF snapshots " +
                        "require an intermediate file that is written with the access " +
                        "rights of the user that has started the JVM. For security " +
                        "reasons it is not possible to transfer file rights to the SSH " +
                        "login user for download. No such restriction exists for full " +
                        "profiling sessions.</p>");
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        add(new JLabel(FrontendMessages.getMessage("remote.user.label")), "sgx header, split");
        add(switchUserButton, "growx, wrap");

        // The container row is added only when remoteAttach supports attach; its label is bound to
        // switchContainerButton's enabled and visible states.
        if (remoteAttach.isAttachSupported()) {
            add(GuiUtils.bindEnabledAndVisible(new JLabel(FrontendMessages.getMessage("container.label")), switchContainerButton), "sgx header, split");
            add(switchContainerButton, "growx, wrap");
        }
    }

    @Override
    protected List<AttachableInfo> loadJvms(SwingWorker worker) {
        // Pre-supplied JVMs are consumed once: the field is cleared before returning, so the next
        // load, for example an auto refresh, calls listJvmsCancellable with the worker's cancel
        // flag.
        if (jvms != null) {
            List<AttachableInfo> result = jvms;
            jvms = null;
            return filterJvms(result);
        } else {
            try {
                return filterJvms(remoteAttach.listJvmsCancellable(worker::isCancelled));
            } catch (DockerManager.ContainerNotRunningException e) {
                showError(e.getTitle(), e.getDetail());
                GuiUtils.runLaterOnEdt(this::resetContainer);
            } catch (RemoteAttach.RemoteException e) {
                showError(e.getTitle(), e.getDetail());
            } catch (InterruptedException | InterruptedIOException e) {
                return null;
            } catch (Exception e) {
                // Other failures are silent while the connection is still up. Once it is down, the
                // stack trace is printed, an I/O error is shown, and the dialog is closed through
                // the parent listener on the event thread.
                if (remoteAttach.isConnected()) {
                    return null;
                } else {
                    e.printStackTrace();
                    // With su or sudo in use (substitute type not NONE), the message adds a
                    // directory-access hint when the login lacks access, and always the su/sudo
                    // hint; for example, with type NONE only the base message is shown.
                    boolean guessing = remoteAttach.getLoginInfo().getSubstituteType() != RemoteAttach.SubstituteType.NONE;
                    StringBuilder message = new StringBuilder(FrontendMessages.getMessage("io.error.list.of.jvms.unavailable"));
                    if (guessing) {
                        if (!remoteAttach.getLoginInfo().hasAccess()) {
                            message.append("\n\n");
                            message.append(FrontendMessages.formatMessage("make.directory.0.accessible.for.1", ".zendeno12/agent", remoteAttach.getLoginInfo().getUserName()));
                        }
                        // Suggest the alternative error cause
                        message.append("\n\n");
                        message.append(FrontendMessages.getMessage("su.or.sudo.maybe.incorrect"));
                    }
                    showError(FrontendMessages.getMessage("ssh.error.io"), message.toString());
                    GuiUtils.runOnEdt(() -> {
                        getParentPanel().closeDialog();
                    });
                }
            }
        }
        return null;
    }

    private List<AttachableInfo> filterJvms(List<AttachableInfo> result) {
        // For a new agent the list is discarded and the panel is marked busy on the event thread,
        // so the caller gets null instead of JVMs.
        if (remoteAttach.isNewAgent()) {
            GuiUtils.runOnEdt(() -> setBusy(true));
        }
        return remoteAttach.isNewAgent() ? null : result;
    }

    private void resetContainer() {
        // Clears the container dialog's selection if that dialog exists, then detaches via
        // connectToContainer(null), which calls resetOperations.
        if (dockerDialog != null) {
            dockerDialog.clear();
        }
        connectToContainer(null);
    }

    private void showError(String title, String message) {
        GuiUtils.runOnEdt(() -> {
            setBusy(true);
            FrontendUi.showMessage(this, title, message, JOptionPane.ERROR_MESSAGE);
        });
    }

    @Override
    protected String getNoteText() {
        // Mac OS gets two trailing spaces, other systems one. Status NO_DIRECTORY or OK yields an
        // emphasized note about JVMs of other users; any other status yields a warning that attach
        // is broken.
        String space = Util.isMacOS() ? "  " : " ";
        switch (remoteAttach.getCliClient().getStatus()) {
            case NO_DIRECTORY:
            case OK:
                return StyledLabelUtil.emphasize(FrontendMessages.getMessage("note.label")) + " " +
                        FrontendMessages.getMessage("jvms.started.by.different.user.label") + space;
            default:
                return StyledLabelUtil.emphasize(FrontendMessages.getMessage("warning.label")) + " " +
                        FrontendMessages.getMessage("attach.broken.on.remote.machine.label") + space;
        }
    }

    @Override
    protected String getEmptyText() {
        PerfData cliClient = remoteAttach.getCliClient();
        // Same status split as getNoteText; the unexpected case names the directory from
        // cliClient.getDir() in the {0} placeholder.
        switch (cliClient.getStatus()) {
            case NO_DIRECTORY:
            case OK:
                return FrontendMessages.getHtml("no.running.jvms.expected",
                        "No running JVMs have been detected that have been started by the current user.<br/><br/> You can use the \"Switch user\" button in the top right corner to show JVMs for a different user.");
            default:
                return FrontendMessages.buildHtml("no.running.jvms.unexpected",
                        "No running JVMs have been detected that have been started by the current user.<br/><br/>" +
                                "If you think that this is incorrect, check the file rights of the directory <b>{0,comment:directory}</b>. " +
                                "If they are inaccessible for the current user, delete the folder and restart the JVM that you " +
                                "would like to profile, then try to attach again.").format(cliClient.getDir());
        }
    }

    @Override
    protected boolean isAutoRefresh() {
        return true;
    }

    private void onSwitchUser() {
        // The dialog is created lazily and reused, so previous entries stay in its fields when it
        // is reopened.
        if (switchUserDialog == null) {
            switchUserDialog = new SwitchUserDialog(getWindow());
        }
        switchUserDialog.setVisible(true);
        // On confirm, the container selection is reset before the new login is stored, then the
        // user label is refreshed from it; cancelling changes nothing.
        if (!switchUserDialog.isCancelled()) {
            setBusy(false);
            resetContainer();
            remoteAttach.setLoginInfo(switchUserDialog.getCredentials());
            updateUserLabel();
            hideBusyIndicator();
        }
    }

    private void onSelectContainer() {
        if (dockerDialog == null) {
            dockerDialog = new DockerContainerDialog(getWindow());
        }

        try {
            // Containers are fetched through remoteAttach.listJvms under a progress dialog before
            // the dialog is shown; a failure skips the dialog and reports a Docker, I/O or
            // connection error by type.
            dockerDialog.setContainers(ProgressDialog2.runWithProgress(remoteAttach::listJvms, FrontendMessages.getMessage("searching.docker.containers.label"), getWindow()));
            dockerDialog.setVisible(true);
            if (!dockerDialog.isCancelled()) {
                setBusy(false);
                connectSelectedContainer();
            }
        } catch (RemoteAttach.RemoteException e) {
            ErrorReporter.showDockerError(e);
        } catch (IOException e) {
            ErrorReporter.showIoError(e);
        } catch (Exception e) {
            ErrorReporter.showConnectionError(e);
        }
    }

    private void connectSelectedContainer() {
        DockerContainer container = dockerDialog.getSelectedContainer();
        // Choosing the container that is already attached does nothing beyond the earlier
        // setBusy(false).
        if (!ContainerUtils.isSameContainer(container, remoteAttach.getAgentInfo())) {
            // We select a new container, carry on
            connectToContainer(container);
        }
    }

    private void connectToContainer(DockerContainer container) {
        showContainer(container);
        // Attaching runs under a progress dialog with a ProgressListener on the same window;
        // failures are only printed, and in every case the busy state and indicator are cleared
        // afterwards.
        if (container != null) {
            setBusy(true);
            showBusyIndicator();
            try {
                Window window = getWindow();
                ProgressDialog2.runWithProgress(() -> {
                    remoteAttach.attachToContainer(container, new ProgressListener(window));
                    return null;
                }, FrontendMessages.getMessage("connecting.to.docker.container.label"), window);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // With no container, remote operations are reset instead of attaching.
            remoteAttach.resetOperations();
        }

        setBusy(false);
        hideBusyIndicator();
    }

    private Window getWindow() {
        return SwingUtilities.getWindowAncestor(RemoteAttachPanel.this);
    }

    @Override
    protected void showSearching() {
        // Returns early when the searching overlay is already installed; otherwise both overlay
        // panels are removed first so the searching panel is never added twice.
        if (state == PanelState.SEARCHING) {
            return;
        }
        DefaultOverlayable overlayable = getOverlayable();
        overlayable.removeOverlayComponent(jrePanel);
        overlayable.removeOverlayComponent(getSearchingPanel());
        overlayable.addOverlayComponent(getSearchingPanel(), 0);
        super.showSearching();
        state = PanelState.SEARCHING;
    }

    @Override
    protected void showJreError() {
        // Old agents use the superclass display and clear state, so the next showSearching
        // rebuilds its overlay.
        if (!remoteAttach.isNewAgent()) {
            state = null;
            super.showJreError();
        } else {
            if (state == PanelState.JRE_ERROR) {
                return;
            }

            // Swaps in jrePanel at index 0 after removing both panels, then turns the overlay off
            // and on to display it.
            DefaultOverlayable overlayable = getOverlayable();
            overlayable.removeOverlayComponent(getSearchingPanel());
            overlayable.removeOverlayComponent(jrePanel);
            overlayable.addOverlayComponent(jrePanel, 0);
            overlayable.setOverlayVisible(false);
            overlayable.setOverlayVisible(true);
            state = PanelState.JRE_ERROR;
        }
    }

    @Override
    protected AttachPanelHost getModel() {
        return getParentPanel();
    }

    private enum PanelState {
        SEARCHING,
        JRE_ERROR
    }
}
