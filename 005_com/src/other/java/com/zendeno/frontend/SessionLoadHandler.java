/*
 * Handles the load info received from a profiled JVM and answers with the agent settings to use,
 * or with null to abort. It stores the load info on the EventBus and does the interactive work
 * inside the block passed to SwingLafUtils.runAndWait. That work compares the agent's current
 * settings with the session's, may ask the user which to keep, and lets the frontend context
 * accept or reject the load. It also tells a connected IDE to cancel or clean up. The aborted flag
 * and the session config are volatile because the block writes them and the calling thread reads
 * them afterwards.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.agent.changes.ChangeKind;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.events.LoadInfoHandler;
import com.zendeno.core.protocol.request.AgentSettings;
import com.zendeno.core.snapshot.ClassFilterData;
import com.zendeno.core.protocol.snapshot.LoadInfo;
import com.zendeno.frontend.descriptors.IdeCommunicator;
import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.ProfileSettings;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings.SettingsCategory;

public class SessionLoadHandler implements LoadInfoHandler {
    private volatile boolean aborted;
    private EventBus frontend;
    /**
     * The block may replace this with a temporary copy. Whatever value it ends with is turned into
     * the returned settings.
     */
    private volatile SessionConfig2 sessionConf;

    public SessionLoadHandler(EventBus frontend) {
        this.frontend = frontend;
    }

    @Override
    public AgentSettings handleLoadInfo(LoadInfo loadInfo) {
        frontend.setLoadInfo(loadInfo);
        FrontendContext frontendContext = frontend.getContext();
        sessionConf = frontendContext.getSessionConf();
        ClassFilterData classFilterData = loadInfo.getClassFilterData();
        // Filters are copied only when the load info has them and they are not the default set.
        // Default filters leave the session's own filters in place.
        if (classFilterData != null && !classFilterData.isDefault()) {
            sessionConf.setClassFilters(classFilterData.getFilters());
        }
        try {
            SwingLafUtils.runAndWait(() -> {
                frontend.prepareLoad();
                // If prepareLoad leaves the context without a session config, the load ends as
                // aborted and nothing further runs.
                if (frontendContext.getSessionConf() == null) {
                    aborted = true;
                } else {
                    AgentSettings agentSettings = loadInfo.getAgentSettings();
                    if (agentSettings != null) {
                        // proposedConf is built from the settings the agent already uses. It is
                        // compared with the current session to see whether they differ.
                        SessionConfig2 proposedConf = ConfigManager.importSession(agentSettings, 66, frontend.getConnectionInfo());
                        boolean isNew = ConfigManager.getInstance().isUnlisted(sessionConf);
                        boolean isDifferent = ChangeKind.isChange(proposedConf.compareWith((ProfileSettings) frontendContext.getSessionConf()));
                        if (isDifferent) {
                            // A new, non-persistent session adopts the agent's settings without
                            // asking. Otherwise confirmSettingsOverride decides. It returns true
                            // when the user keeps the previous settings, and also whenever
                            // retransformation is not supported.
                            if ((isNew && !sessionConf.isPersistent()) ||
                                    confirmSettingsOverride(loadInfo.supportsRetransformation())) {
                                // For a listed session, the changes go to a temporary copy that
                                // then replaces the context's config. The listed session object
                                // itself is left unchanged.
                                if (!isNew) {
                                    SessionConfig2 newConf = new SessionConfig2();
                                    newConf.setTemporary(true);
                                    sessionConf.copyTo(newConf);
                                    sessionConf = newConf;
                                }
                                sessionConf.setInitial(false);
                                sessionConf.setChanged(false);
                                // Only non-UI categories come from the agent, so the session's UI
                                // settings survive the copy.
                                proposedConf.copySettingsTo(sessionConf, SettingsCategory.nonUiCategories);
                                if (!isNew) {
                                    frontendContext.setSessionConf(sessionConf);
                                }
                            }
                        } else {
                            sessionConf.setChanged(false);
                        }
                    }
                    frontendContext.applyLoadInfo(loadInfo);
                    // acceptLoadInfo decides the outcome. Its negation is stored in the field and
                    // passed to the EventBus in one step.
                    frontend.setAborted(aborted = !frontendContext.acceptLoadInfo(loadInfo));
                    IdeCommunicator ideCommunicator = frontendContext.getIdeCommunicator();
                    AbstractProfilingCommand commandToOpen = frontendContext.getProfilingCommand();
                    // If both an IDE communicator and a profiling command are present, an abort
                    // sends cancel and runs a KILL command. A success sends cleanup instead.
                    if (aborted) {
                        if (ideCommunicator != null && commandToOpen != null) {
                            ideCommunicator.sendCancel(commandToOpen);
                            frontend.getCommandExecutor().execute(CommandType.KILL);
                        }
                    } else if (ideCommunicator != null && commandToOpen != null) {
                        ideCommunicator.sendCleanup(commandToOpen);
                    }
                }
            });
        } catch (Exception ex) {
            // Any exception from the block, including one thrown by runAndWait itself, counts as
            // an abort, so the caller receives null.
            aborted = true;
            ex.printStackTrace();
        }
        if (aborted) {
            frontend.loadFailed();
            return null;
        }
        frontend.loadSucceeded();
        return sessionConf.toAgentSettings(frontendContext.getAgentOptions());
    }

    /**
     * Returns whether the agent's current settings should be copied into the session. When the
     * flag is true, the user is asked, and true means the previous settings are kept. When the
     * flag is false, the user is only told that a JVM restart would be needed, and the result is
     * always true.
     */
    private boolean confirmSettingsOverride(boolean sameSession) {
        if (sameSession) {
            return Dialogs.showQuestion(
                    BaseFrame.getActiveWindow(),
                    FrontendMessages.getMessage("different.session.settings.alert"),
                    FrontendMessages.getText("different.session.settings.message", "The JVM is already being profiled with different session settings. Applying new " +
                            "settings takes longer than keeping the current settings.\n\n" +
                            "Do you wish to keep the previous settings?"), ConflictChoice.KEEP_PREVIOUS, ConflictChoice.KEEP_PREVIOUS, 3
            ) == ConflictChoice.KEEP_PREVIOUS;
        } else {
            Dialogs.showMessage(
                    BaseFrame.getActiveWindow(),
                    FrontendMessages.getMessage("different.session.settings.alert"),
                    FrontendMessages.getText("different.session.settings.no.retransform.message",
                            "The JVM is already being profiled with different session settings and does not " +
                                    "support class retransformation.\n\nTo apply new settings you would have to restart the JVM."
                    ), 1
            );
            return true;
        }
    }

    /**
     * The choices offered in the settings conflict question. toString returns the localized label,
     * so wherever the value is shown as text, the label appears.
     */
    public enum ConflictChoice {
        APPLY_NEW(FrontendMessages.getMessage("apply.new.action")),
        KEEP_PREVIOUS(FrontendMessages.getMessage("keep.previous.action"));

        private final String label;

        ConflictChoice(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
