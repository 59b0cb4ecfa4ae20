/*
 * Header panel that lets the user pick a container and connects the shared ContainerSession to it.
 * onAction creates a container source on demand, fills it with containers queried behind a wait
 * dialog, shows it, and switches only when the chosen container differs from the session's current
 * one. switchContainer updates the label and clears the owner's JVM list. It then connects or
 * disconnects the session and finally has the owner reload its JVMs. Failures go to
 * SshErrorHandler, except an IOException on a process-based session, which offers to open the
 * settings tab for the executable.
 */
package com.zendeno.frontend.attach.containers;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.WaitDialogs;
import com.install4j.runtime.alert.Alert;
import com.zendeno.agent.util.common.base.lang.ContainerComparator;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.docker.ContainerEntry;
import com.zendeno.frontend.docker.ContainerSession;
import com.zendeno.frontend.docker.ContainerSource;
import com.zendeno.frontend.docker.ProcessSession;
import com.zendeno.frontend.docker.ProgressDialogListener;
import com.zendeno.frontend.docker.SshErrorHandler;
import com.zendeno.frontend.docker.SshException;
import com.zendeno.frontend.settings.SettingsDialog;
import com.zendeno.frontend.settings.SourceViewerPanel;

import java.awt.Window;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class ContainerSwitcherPanel extends HeaderPanelBase {

    public static final String SWITCH_BUTTON_NAME = "switchContainerButton";

    public static final Icon CONTAINER_ICON = DialogUtil.loadIcon("container_16.png");

    public static final String SWITCHER_LABEL_NAME = "containerSwitcherLabel";

    private ContainerSource containerDialog;
    private ContainerSession provider;

    public ContainerSwitcherPanel(AbstractAttachPanel owner, ContainerSession provider) {
        super(owner);
        this.provider = provider;
    }

    /**
     * Clears the source's state if a source was ever created, then switches to no container. That
     * switch disconnects the session and reloads the owner's JVMs.
     */
    public void reset() {
        if (containerDialog != null) {
            containerDialog.reset();
        }
        switchContainer(null);
    }

    public String getSelectedContainerName() {
        ContainerEntry selected = provider.getSelectedContainer();
        return selected != null ? selected.getName() : null;
    }

    private void resetAndRefresh() {
        // The label is read from the session after the disconnect, so it shows whatever selection
        // the session still reports.
        provider.disconnect();
        refreshLabel();
    }

    private void connect(ContainerEntry item) throws Exception {
        // Progress appears in a dialog owned by the enclosing window. Exceptions propagate to
        // switchContainer, which handles them.
        ProgressDialogListener listener = new ProgressDialogListener(findWindow());
        provider.connect(item, findWindow(), listener);
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("local.container.label");
    }

    protected String getSelectTitle() {
        return FrontendMessages.getMessage("select.container.title");
    }

    @Override
    protected String getDescription() {
        return FrontendMessages.getMessage("select.container.action");
    }

    @Override
    protected String getLabel() {
        // Returns the button name constant rather than display text.
        return SWITCH_BUTTON_NAME;
    }

    @Override
    protected Icon getIcon() {
        return CONTAINER_ICON;
    }

    @Override
    protected void onAction() {
        // The source is recreated when its owner window differs from the current one, so a source
        // parented to another window is never reused.
        if (containerDialog == null || containerDialog.getOwnerWindow() != findWindow()) {
            containerDialog = provider.getEnvironment().createContainerSource(getSelectTitle(),
                    findWindow(), provider);
        }
        try {
            // Containers are fetched behind a wait dialog, using the source's current query,
            // before the source is shown.
            containerDialog.setContainers(WaitDialogs.runWaiting(() -> provider.queryContainers(containerDialog.getQuery()),
                    FrontendMessages.getMessage("searching.containers.label"), findWindow()));
            containerDialog.setVisible(true);
            // The chosen container is applied only when isReady() is false after the source
            // closes. Remote error display is turned off before the switch.
            if (!containerDialog.isReady()) {
                getOwner().setRemoteErrorShown(false);
                ContainerEntry newItem = containerDialog.getSelected();
                // Choosing the container that is already active changes nothing.
                if (!ContainerComparator.isSameContainer(newItem, provider.getSelectedContainer())) {
                    switchContainer(newItem);
                }
            }
        } catch (SshException e) {
            SshErrorHandler.showSshError(e);
        } catch (IOException e) {
            // the container executable could not be run, offer to configure it
            if (provider instanceof ProcessSession && SourceViewerPanel.isSupportedPlatform()) {
                String description = SshErrorHandler.describeIoException(e);
                String exe = provider.getEnvironment().getExecutableName();
                // Only SETUP_DOCKER opens the settings dialog on the source viewer tab. Any other
                // answer resets the panel to no container.
                if (DialogUtil.showOptionDialog(BaseFrame.getActiveWindow(),
                        FrontendMessages.getMessage("could.not.execute.0.alert", exe),
                        Alert.conserveSingleLineBreaks(description) + "\n\n" + FrontendMessages.getMessage("setup.0.executable", exe),
                        DockerSetupChoice.SETUP_DOCKER,
                        DockerSetupChoice.CANCEL, 0) == DockerSetupChoice.SETUP_DOCKER) {
                    SettingsDialog settings = new SettingsDialog(findWindow());
                    settings.showTab(SourceViewerPanel.class);
                    settings.setVisible(true);
                } else {
                    reset();
                }
            } else {
                // Other sessions, or platforms without the source viewer, just get the exception
                // shown.
                SshErrorHandler.showException(e);
            }
        } catch (Exception e) {
            SshErrorHandler.showException(e);
        }
    }

    @Override
    protected String getLabelName() {
        return SWITCHER_LABEL_NAME;
    }

    /**
     * The steps run in a fixed order. The label shows the new item at once. Remote errors are
     * marked shown and the JVM list is cleared before connecting. Afterwards the flag is reset and
     * JVMs are reloaded, whether or not the connection succeeded. A null item only disconnects. On
     * failure the session is disconnected, the label reverts to the session's selection, and
     * either the SSH error or a generic failure message with e.toString() is shown.
     */
    private void switchContainer(ContainerEntry item) {
        updateLabel(item);
        AbstractAttachPanel owner = getOwner();
        provider.prepareConnection();
        owner.setRemoteErrorShown(true);
        owner.clearJvms();
        if (item != null) {
            try {
                Window window = findWindow();
                WaitDialogs.runWaiting(() -> {
                    connect(item);
                    return null;
                }, FrontendMessages.getMessage("connecting.to.container.label"), window);
            } catch (Exception e) {
                e.printStackTrace();
                resetAndRefresh();
                if (e instanceof SshException) {
                    SshErrorHandler.showSshError((SshException) e);
                } else {
                    DialogUtil.showMessage(findWindow(),
                            FrontendMessages.getMessage("container.connection.failed"),
                            FrontendMessages.getMessage("container.connection.failed.content",
                                    FrontendMessages.getMessage("error.message.was"), e.toString()),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        } else {
            resetAndRefresh();
        }
        owner.setRemoteErrorShown(false);
        owner.refreshJvms();
    }

    @Override
    protected boolean isStyled() {
        return true;
    }

    public void refreshLabel() {
        updateLabel(provider.getSelectedContainer());
    }

    private void updateLabel(ContainerEntry item) {
        // A null item shows the "no container selected" text; otherwise the entry's own label is
        // used.
        setLabelText(item == null ? FrontendMessages.getMessage("no.container.selected.label") : item.getLabel());
    }

    /**
     * The two choices of the setup prompt. toString returns the localized text, so the constants
     * themselves serve as the option labels.
     */
    private enum DockerSetupChoice {
        SETUP_DOCKER(FrontendMessages.getMessage("setup.executable.option")),
        CANCEL(Messages.getString("cancel.action"));

        private final String text;

        DockerSetupChoice(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
