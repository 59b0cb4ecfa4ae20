/*
 * Attach panel for JVMs in Docker, backed by its own ProcessSession of kind DOCKER. When the
 * session is remote, loadJvms delegates to the background loader. Otherwise it lists local VMs,
 * adds published profiled JVMs whose port is not already among the VM ids, and, when the services
 * toggle is on, has an elevated helper append service JVMs. Attach preparation and the attach
 * itself go through the ProcessSession derived from the agent when one exists, and directly to the
 * agent otherwise. The status label and description explain an empty JVM list, based on the
 * selected container and the perf data info.
 */
package com.zendeno.frontend.attach.containers;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.WaitDialogs;
import com.install4j.api.Util;
import com.zendeno.attach.AgentHandle;
import com.zendeno.attach.AgentSettings;
import com.zendeno.attach.hotspot.AttachException;
import com.zendeno.attach.VmProvider;
import com.zendeno.attach.CommercialFeaturesLockedException;
import com.zendeno.attach.VmDescriptor;
import com.zendeno.attach.ProfiledJvm;
import com.zendeno.attach.ProfiledJvmLister;
import com.zendeno.attach.support.ElevatedAttach;
import com.zendeno.attach.jfr.JfrRecordingInfo;
import com.zendeno.attach.jfr.JfrTemplateFile;
import com.zendeno.cli.PerfDataInfo;
import com.zendeno.elevation.ElevationException;
import com.zendeno.elevation.ElevationHelper;
import com.zendeno.elevation.ElevationRequiredException;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.docker.AttachSetupException;
import com.zendeno.frontend.docker.ContainerSession;
import com.zendeno.frontend.docker.ProcessSession;
import com.zendeno.frontend.docker.SessionKind;
import com.zendeno.frontend.docker.SshException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class DockerAttachPanel extends AbstractAttachPanel implements ProcessSession.ErrorListener {

    public static final String SHOW_SERVICES_BUTTON_NAME = "showServicesButton";
    /**
     * Read with Boolean.getBoolean, so only the value "true" counts. When set, it enables user
     * switching on any OS and hides the services toggle.
     */
    public static final String FORCE_LINUX_USER_SWITCH_PROPERTY = "zendeno.forceLinuxUserSwitch";

    private static final Icon SHIELD_ICON = DialogUtil.loadIcon("shield_16.png");
    private JToggleButton showServicesToggle;

    /**
     * serviceLock serializes the services step in loadJvms. helperStarting is true while the
     * helper is being launched without elevation, so other loads skip that step.
     */
    private final Object serviceLock = new Object();
    private boolean helperStarting = false;

    public DockerAttachPanel(AttachHost host) {
        // Each panel creates a fresh DOCKER session. getProcessSession and getSettings return it
        // by casting back from the base class.
        super(host, new ProcessSession(SessionKind.DOCKER, null));
        initialize();
    }

    public ProcessSession getProcessSession() {
        return (ProcessSession)super.getSettings();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        showServicesToggle = new JToggleButton(FrontendMessages.getMessage("show.services.action"), SHIELD_ICON, false);
        showServicesToggle.setName(SHOW_SERVICES_BUTTON_NAME);
        // The toggle is visible only on Windows, and only while the forced Linux user switch
        // property is off.
        showServicesToggle.setVisible(isWindowsHost() && !createLegend());
        // Registers for session errors, so that onError can refresh the remote help panel.
        getProcessSession().addErrorListener(this);
    }

    @Override
    public void onError() {
        getRemoteHelpPanel().refresh();
    }

    @Override
    protected String getDialogTitle() {
        return FrontendMessages.getMessage("select.local.container.title");
    }

    @Override
    protected String getLocalLabel() {
        return FrontendMessages.getMessage("local.container.label");
    }

    @Override
    protected SwitchUserAction createListModel() {
        return new SwitchUserAction(this, false);
    }

    @Override
    protected boolean supportsUserSwitch() {
        // User switching is offered on Linux, or anywhere when the system property forces it.
        return Util.isLinux() || createLegend();
    }

    private boolean createLegend() {
        return Boolean.getBoolean(FORCE_LINUX_USER_SWITCH_PROPERTY);
    }

    private boolean isWindowsHost() {
        return Util.isWindows();
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        // Toggling services reloads the list, so service JVMs appear or disappear.
        showServicesToggle.addActionListener(e -> refreshJvms());
    }

    @Override
    protected void addExtraControls() {
        super.addExtraControls();
        add(showServicesToggle, "gapleft push");
    }

    @Override
    protected List<AgentSettings> loadJvms(SwingWorker worker) {
        if (settings.isRemote()) {
            return loadJvmsInBackground(worker);
        } else {
            // VM ids go into ids as they are listed, so the loop below can test profiled JVMs
            // against them.
            List<VmDescriptor> descriptors = VmProvider.listAllVms(VmProvider.SessionScope.OTHER_SESSIONS_EXCEPT_0);
            List<AgentSettings> result = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            for (VmDescriptor parsedDescriptor : descriptors) {
                ids.add(parsedDescriptor.getVmId());
                result.add(AgentHandle.fromJvm(parsedDescriptor));
            }
            // profiled JVMs that were already listed above are skipped
            for (ProfiledJvm profiledDescriptor : ProfiledJvmLister.listPublished(null)) {
                // The port goes into the same set as the VM ids. For example, a VM with id 1234
                // and a profiled JVM on port 1234 yield one entry.
                if (ids.add(profiledDescriptor.getPort())) {
                    result.add(profiledDescriptor);
                }
            }
            synchronized (serviceLock) {
                // While another load is launching the helper, this step is skipped and the list
                // comes back without service JVMs.
                if (showServicesToggle.isSelected() && !helperStarting) {
                    Callable<Void> task = () -> {
                        ElevatedAttach.addServiceJvms(result);
                        return null;
                    };
                    try {
                        // Without elevation, the helper starts behind a cancellable wait dialog,
                        // and helperStarting keeps concurrent loads out. When the process is
                        // already elevated, the task runs inline.
                        if (!ElevationHelper.isElevated()) {
                            helperStarting = true;
                            WaitDialogs.runCancellable(task, FrontendMessages.getMessage("please.wait.label"), SwingUtilities.getWindowAncestor(this));
                        } else {
                            task.call();
                        }
                        // Reached only when the task completes. On the failure paths, showError
                        // clears the flag on the event thread.
                        helperStarting = false;
                    } catch (ElevationRequiredException | WaitDialogs.CancelledException e) {
                        // showError(null) unticks the toggle without a message for these two
                        // cases.
                        showError(null);
                    } catch (ElevationException e) {
                        showError(FrontendMessages.getMessage("service.helper.start.error.message"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        showError(FrontendMessages.getMessage("service.helper.connect.error.message"));
                    }
                }
            }

            return result;
        }
    }

    @Override
    protected JfrRecordingInfo prepareAttach(AgentHandle agent) throws IOException, AttachException, CommercialFeaturesLockedException, SshException, AttachSetupException, InterruptedException {
        // An agent tied to a process session is queried through that session; otherwise the agent
        // reports its own recording info.
        ProcessSession process = ProcessSession.fromSession((AgentSettings) agent);
        if (process != null) {
            return process.getJfrRecordingInfo(agent);
        } else {
            return agent.getRecordingInfo();
        }
    }

    @Override
    protected void attachAgent(AgentHandle agent, boolean start, JfrTemplateFile template) throws SshException, AttachSetupException, IOException, InterruptedException, AttachException, CommercialFeaturesLockedException {
        // Uses the same routing as prepareAttach: through the process session when there is one,
        // otherwise directly on the agent.
        ProcessSession process = ProcessSession.fromSession((AgentSettings) agent);
        if (process != null) {
            process.attachAgent(agent, start, template);
        } else {
            agent.attach(start, template);
        }
    }

    private void showError(String errorMessage) {
        // Runs on the event thread. It unticks the toggle and clears the flag, and shows a dialog
        // only when a message is given.
        SwingUtils.runLater(() -> {
            showServicesToggle.setSelected(false);
            helperStarting = false;
            if (errorMessage != null) {
                DialogUtil.showMessage(this, FrontendMessages.getMessage("services.cannot.be.shown.alert"), errorMessage, JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    @Override
    protected StatusMessage getStatusLabel() {
        // Without a selected container, a broken-attach warning is shown; with one, the message
        // depends on the session's perf data info.
        if (settings.getSelectedContainer() == null) return new StatusMessage(StyledLabelUtil.highlight(FrontendMessages.getMessage("warning.label")) + " "
                + FrontendMessages.getMessage("attach.broken.label"), false);
        else return createStatusLabel(settings.getDataInfo(), "");
    }

    @Override
    protected String getStatusDescription() {
        // {0} is filled with the default perf data directory, where the user is told to look.
        if (settings.getSelectedContainer() == null) return FrontendMessages.getBoldArgumentsHtml("no.jvms.local.description", "No running JVMs" +
                " have been detected that have been started by the current user. If you think that this is incorrect, please" +
                " perform the following trouble-shooting steps:<ol><li>Close ZendeNo</li><li>Open the folder <b>{0}</b></li>" +
                "<li>Check if the folder is empty. If yes, its file rights may be incorrect. In that case delete the folder and" +
                " restart the JVM that you would like to profile, then restart ZendeNo and try again.</li></ol>").format(PerfDataInfo.defaultDir());
        else return createStatusDescription(settings.getDataInfo());
    }

    /**
     * When isCurrentUser is true, this builds an error with flag true; otherwise a warning with
     * flag false. additionalMessage is appended in both cases, and callers here pass "".
     */
    public static StatusMessage createStatusLabel(PerfDataInfo dataInfo, String additionalMessage) {
        if (dataInfo.isCurrentUser()) {
            return new StatusMessage(StyledLabelUtil.highlight(FrontendMessages.getMessage("error.label")) + " "
                    + FrontendMessages.getMessage("container.attach.invalid.user.label") + additionalMessage, true);
        } else {
            return new StatusMessage(StyledLabelUtil.highlight(FrontendMessages.getMessage("warning.label")) + " "
                    + FrontendMessages.getMessage("container.attach.broken.label") + additionalMessage, false);
        }
    }

    public static String createStatusDescription(PerfDataInfo dataInfo) {
        // The current-user case points at a missing passwd entry instead of listing folder checks.
        if (dataInfo.isCurrentUser()) {
            return FrontendMessages.getText("no.jvms.container.username.error.description", "No running JVMs have been detected in the" +
                    " selected container that have been started by the current user. <p><b>It looks like /etc/passwd in the" +
                    " container does not contain an entry for the user id the container runs with.</b></p><p>The JVM cannot" +
                    " provide attach functionality in this case.</p>");
        } else {
            return FrontendMessages.getBoldArgumentsHtml("no.jvms.container.description", "No running JVMs have been detected in the selected container" +
                    " that have been started by the current user. If you think that this is incorrect, please perform the" +
                    " following trouble-shooting steps:<ol><li>Detach the current container in ZendeNo</li><li>Open the" +
                    " folder <b>{0,comment:directory}</b> in the temporary directory of the container</li><li>Check if the" +
                    " folder is empty. If yes, its file rights may be incorrect. In that case delete the folder and restart" +
                    " the JVM that you would like to profile, then select the container in ZendeNo again.</li></ol>")
                    .format(dataInfo.getDir());
        }
    }

    @Override
    protected boolean isUnixHost() {
        return !isWindowsHost();
    }

    @Override
    public ContainerSession getSettings() {
        // Returns the same ProcessSession, narrowed to ContainerSession.
        return getProcessSession();
    }
}
