/*
 * Attach panel for JVMs on a remote machine or in a container, reached through the connection
 * settings inherited from AbstractAttachPanel. A JVM list handed in at construction or through
 * filterJvms is used once by loadJvms, passing through applyRemoteFilter; after that, loadJvms
 * falls back to loading in the background. Attach and JFR operations go through callBlocking,
 * which runs them under a cancellable wait dialog. Status and empty-list texts depend on whether a
 * container is set: without one they are chosen from the perf data status, and with one they come
 * from DockerAttachPanel.
 */
package com.zendeno.frontend.attach.containers;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.WaitDialogs;
import com.install4j.api.Util;
import com.zendeno.attach.AgentHandle;
import com.zendeno.attach.AgentSettings;
import com.zendeno.attach.hotspot.AttachException;
import com.zendeno.attach.CommercialFeaturesLockedException;
import com.zendeno.attach.jfr.JfrRecordingInfo;
import com.zendeno.attach.jfr.JfrTemplateFile;
import com.zendeno.cli.PerfDataInfo;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.docker.ConnectionSettings;
import com.zendeno.frontend.docker.DockerException;
import com.zendeno.frontend.docker.SshException;
import com.zendeno.frontend.jfr.JfrOperations;

import java.io.IOException;
import java.util.List;

import javax.swing.SwingWorker;

public class RemoteAttachPanel2 extends AbstractAttachPanel {

    /**
     * Pending JVM list that the next loadJvms call consumes and clears; null means the list is
     * loaded from the target instead.
     */
    private List<AgentSettings> jvms;
    /**
     * Set once in the constructor and returned unchanged by isRemote.
     */
    private boolean remote;

    public RemoteAttachPanel2(RefreshableAttachHost host, ConnectionSettings settings, List<AgentSettings> jvms, boolean remote) {
        super(host, settings);
        this.jvms = jvms;
        this.remote = remote;

        // Called last, so both fields above are already set when the panel is built.
        initialize();
    }

    /**
     * Replaces the pending list before refreshing, so the next loadJvms call returns this list,
     * after applyRemoteFilter, instead of loading one.
     */
    public void filterJvms(List<AgentSettings> jvms) {
        this.jvms = jvms;
        refreshJvms();
    }

    /**
     * Casts the inherited host to the RefreshableAttachHost type the constructor requires; getHost
     * delegates here.
     */
    protected RefreshableAttachHost onError() {
        return (RefreshableAttachHost) super.getHost();
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);

        // Deactivating cancels any refresh still in progress; activating starts nothing here.
        if (!active) {
            cancelRefresh();
        }
    }

    @Override
    protected String getContainerTitle() {
        return FrontendMessages.getMessage("select.remote.container.title");
    }

    @Override
    protected String getContainerLabel() {
        return FrontendMessages.getMessage("container.label");
    }

    @Override
    protected <T> T callBlocking(JfrOperations.Operation<T> callable) throws IOException, AttachException, CommercialFeaturesLockedException, SshException, DockerException, InterruptedException {
        // A cancelled wait dialog becomes a null result, so callers must accept null. The checked
        // exceptions in the signature are rethrown unchanged, and any other exception is wrapped
        // in a RuntimeException.
        try {
            return WaitDialogs.runCancellable(callable::call, FrontendMessages.getMessage("executing.jfr.operation.label"), BaseFrame.getActiveWindow());
        } catch (IOException | AttachException | CommercialFeaturesLockedException | SshException | DockerException | InterruptedException e) {
            throw e;
        } catch (WaitDialogs.CancelledException e) {
            // That's fine
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected SwitchUserAction newSwitchUserAction() {
        return new SwitchUserAction(this, true);
    }

    @Override
    protected boolean isRemote() {
        return remote;
    }

    @Override
    protected List<AgentSettings> loadJvms(SwingWorker worker) {
        if (jvms != null) {
            List<AgentSettings> settings = jvms;
            // Cleared before returning, so the list is shown only once and later refreshes load
            // fresh data.
            jvms = null;
            return applyRemoteFilter(settings);
        }

        return loadJvmsInBackground(worker);
    }

    @Override
    protected JfrRecordingInfo prepareAttach(AgentHandle handle) throws IOException, AttachException, CommercialFeaturesLockedException, SshException, DockerException, InterruptedException {
        return settings.prepareAttach(handle);
    }

    @Override
    protected void attachAgent(AgentHandle handle, boolean probe, JfrTemplateFile jfrTemplate) throws SshException, DockerException, IOException, InterruptedException, AttachException, CommercialFeaturesLockedException {
        // Runs under the cancellable wait dialog. The null result, including the one returned on
        // cancel, is ignored, so a cancelled attach simply returns.
        callBlocking(() -> {
            settings.attach(handle, probe, jfrTemplate);
            return null;
        });
    }

    @Override
    protected StatusMessage buildStatusLabel() {
        // Spacing appended after the status text: two spaces on macOS, one elsewhere.
        String space = Util.isMacOS() ? "  " : " ";
        PerfDataInfo info = settings.getPerfDataInfo();

        // With no container set, NO_DIRECTORY and OK give a note about JVMs started by a different
        // user. Every other perf data status gives a warning that attach is broken on the remote
        // machine.
        if (settings.getContainer() == null) {
            switch (info.getStatus()) {
                case NO_DIRECTORY:
                case OK:
                    return new StatusMessage(StyledLabelUtil.emphasize(FrontendMessages.getMessage("note.label")) + " " + FrontendMessages.getMessage("jvms.started.by.different.user.label") + space, false);
                default:
                    return new StatusMessage(StyledLabelUtil.emphasize(FrontendMessages.getMessage("warning.label")) + " " + FrontendMessages.getMessage("attach.broken.on.remote.machine.label") + space, false);
            }
        } else {
            return DockerAttachPanel.createStatusLabel(info, space);
        }
    }

    @Override
    protected String buildNoJvmMessage() {
        PerfDataInfo info = settings.getPerfDataInfo();
        // Uses the same split as buildStatusLabel. The chosen HTML message gets the perf data
        // directory from info.getDir() inserted at its {0} placeholder.
        if (settings.getContainer() == null) {
            switch (info.getStatus()) {
                case NO_DIRECTORY:
                case OK:
                    return FrontendMessages.buildHtml("no.running.jvms.expected", "No running JVMs have been detected that have been started by the current user.<br/><br/> You can use the \"Switch user\" button in the top right corner to show JVMs for a different user.<p>If you use <b>systemd</b>, the process you are interested in may have <tt>PrivateTmp=yes</tt> set in its systemd service file. Alternatively, it may not be allowed to write a file into the <tt>{0,comment:directory}</tt> directory because of its <tt>ReadWritePaths</tt> setting. In both cases, it is not possible to attach to such a process.</p>").format(info.getDir());
                default:
                    return FrontendMessages.buildHtml("no.running.jvms.unexpected", "No running JVMs have been detected that have been started by the current user.<br/><br/>If you think that this is incorrect, check the file rights of the directory <b>{0,comment:directory}</b>. If they are inaccessible for the current user, delete the folder and restart the JVM that you would like to profile, then try to attach again.").format(info.getDir());
            }
        } else {
            return DockerAttachPanel.createStatusDescription(info);
        }
    }

    @Override
    protected boolean isSwitchUserEnabled() {
        // Always enabled for this panel; newSwitchUserAction creates the action with remote set to
        // true.
        return true;
    }

    @Override
    protected AttachHost getHost() {
        return onError();
    }
}
