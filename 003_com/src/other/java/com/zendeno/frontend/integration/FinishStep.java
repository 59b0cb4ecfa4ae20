/*
 * Shows the last wizard page, which reports the result of an integration or session conversion and
 * offers to start the created session. A CardLayout switches among three panels: start the session
 * now, start the remote session after the JVM was started by hand, or offline, where nothing is
 * started. updateState picks the card and the int state from the session given via setSession and
 * from the wizard's startup mode and remote server. isReadyToFinish then reads the radio pair for
 * that state. An edit button opens the session settings dialog and saves and announces the
 * changes.
 */
package com.zendeno.frontend.integration;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.MultilineLabel;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.config.AgentConfig;
import com.zendeno.config.ConfigManager;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.wizard.SetupWizard;
import com.zendeno.frontend.wizard.StartupMode;
import com.zendeno.frontend.wizard.WizardScreen;
import com.zendeno.frontend.sessions.SessionEvents;
import com.zendeno.frontend.sessions.SessionSettingsDialog;

import java.awt.BorderLayout;
import java.awt.CardLayout;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class FinishStep extends WizardScreen {
    public static final String EDIT_SESSION_BUTTON_NAME = "editSessionButton";

    private static final String CLASS_NAME = FinishStep.class.getName();
    /**
     * Names under which createContent adds the three panels to cardPanel and updateState shows
     * them.
     */
    private static final String NO_START_CARD = "noStart";
    private static final String START_CARD = "start";
    private static final String OFFLINE_CARD = "offline";

    /**
     * Record which card is showing; isReadyToFinish decides from this value.
     */
    private static final int STATE_NO_START = 1;
    private static final int STATE_START = 2;
    private static final int STATE_OFFLINE = 3;

    /**
     * Component names for the yes and no radio in each pair, so both pairs share the same names.
     */
    public static final String YES_VALUE = "yes";
    public static final String NO_VALUE = "no";

    private JPanel cardPanel;
    private CardLayout cardLayout;
    private JPanel noStartPanel;
    private JPanel startPanel;
    private JPanel offlinePanel;
    private JButton editSessionButton;

    private JRadioButton startNowRadio;
    private JRadioButton startLaterRadio;
    private ButtonGroup startGroup;

    /**
     * Shown on the no-start card. Each pair has its own ButtonGroup, so a choice in one pair does
     * not clear the other.
     */
    private JRadioButton startAndWaitRadio;
    private JRadioButton waitLaterRadio;
    private ButtonGroup waitGroup;

    private JLabel startSessionLabel;
    private JLabel noStartSessionLabel;
    private MultilineLabel offlineMessage;

    /**
     * Set through setSession; null makes updateState show the offline card.
     */
    private AgentConfig session;
    /**
     * Starts as STATE_NO_START until updateState runs.
     */
    private int state = STATE_NO_START;

    public FinishStep(SetupWizard wizard) {
        super(wizard, CLASS_NAME);
        init();
    }

    public void setSession(AgentConfig session) {
        this.session = session;
    }

    /**
     * Returns true only when the yes radio of the current card is selected and a session exists;
     * the offline card never qualifies. E.g. STATE_START with startLaterRadio selected gives
     * false.
     */
    public boolean isReadyToFinish() {
        if (state == STATE_OFFLINE) return false;
        if (state == STATE_START) return startNowRadio.isSelected() && session != null;
        if (state == STATE_NO_START) return startAndWaitRadio.isSelected() && session != null;
        return false;
    }

    @Override
    public void updateState() {
        // Offline is chosen when there is no session or when the wizard runs in offline startup
        // mode. The no-start label is cleared, and the message depends on whether a session was
        // converted.
        if (session == null || getWizard().getStartupSettings() == StartupMode.OFFLINE) {
            state = STATE_OFFLINE;
            noStartSessionLabel.setText("");
            if (getWizard().isSessionConversion()) {
                offlineMessage.setText(FrontendMessages.getMessage("integration.finish.offline.label"));
            } else {
                offlineMessage.setText(FrontendMessages.getMessage("integration.finish.profiled.label"));
            }
            cardLayout.show(cardPanel, OFFLINE_CARD);
        } else {
            // the session can only be started directly for a local JVM with a start command
            if (session.getStartCommand().trim().isEmpty() || getWizard().getRemoteServer() != null){
                state = STATE_NO_START;
                noStartSessionLabel.setText(session.getName());
                cardLayout.show(cardPanel, NO_START_CARD);
            } else {
                state = STATE_START;
                startSessionLabel.setText(session.getName());
                cardLayout.show(cardPanel, START_CARD);
            }
        }
        // The edit button shows only when a config sync step exists and does not apply the config
        // on connect.
        ConfigSyncStep configSync = getWizard().getSessionConverter().getConfigSyncStep();
        editSessionButton.setVisible(configSync != null && !configSync.isApplyOnConnect());
        super.updateState();
    }

    @Override
    protected String getTitle() {
        return getWizard().isSessionConversion() ? FrontendMessages.getMessage("conversion.completed.label") : FrontendMessages.getMessage("integration.completed.label");
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // On this last page only Finish is enabled; back, next and cancel are disabled.
        backButton.setEnabled(false);
        nextButton.setEnabled(false);
        finishButton.setEnabled(true);
        cancelButton.setEnabled(false);

        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);
        editSessionButton = new JButton(FrontendMessages.getMessage("edit.session.and.synchronize.action"));
        editSessionButton.setName(EDIT_SESSION_BUTTON_NAME);

        startNowRadio = new JRadioButton(FrontendMessages.getMessage("start.session.now"), true);
        startNowRadio.setName(YES_VALUE);
        startLaterRadio = new JRadioButton(FrontendMessages.getMessage("start.session.later.radio"));
        startLaterRadio.setName(NO_VALUE);
        startGroup = new ButtonGroup();
        startGroup.add(startNowRadio);
        startGroup.add(startLaterRadio);

        startAndWaitRadio = new JRadioButton(FrontendMessages.getMessage("start.session.and.wait"), true);
        startAndWaitRadio.setName(YES_VALUE);
        waitLaterRadio = new JRadioButton(FrontendMessages.getMessage("start.session.later.radio"));
        waitLaterRadio.setName(NO_VALUE);
        waitGroup = new ButtonGroup();
        waitGroup.add(startAndWaitRadio);
        waitGroup.add(waitLaterRadio);

        // Both labels start with a placeholder that updateState replaces with the session name.
        startSessionLabel = SwingLafUtils.makeBold(new JLabel(FrontendMessages.getMessage("remote.session.label")));
        noStartSessionLabel = SwingLafUtils.makeBold(new JLabel(FrontendMessages.getMessage("remote.session.label")));
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        editSessionButton.addActionListener(e -> openSessionEditor());
    }

    /**
     * Edits the same AgentConfig object in the settings dialog, reading isCanceled after
     * setVisible returns. On OK the configuration is saved asynchronously and a session-changed
     * event fires; on cancel neither happens.
     */
    private void openSessionEditor() {
        SessionSettingsDialog editor = SessionSettingsDialog.create(getOwnerWindow(), getWizard().getSessionConfig());
        editor.setSession(session);
        editor.setVisible(true);
        if (!editor.isCanceled()) {
            ConfigManager.getInstance().saveAsync();
            SessionEvents.sessionChanged(session);
        }
    }

    @Override
    public JPanel createContent() {
        JPanel panel = new JPanel(new BorderLayout());
        noStartPanel = createNoStartPanel();
        startPanel = createStartPanel();
        offlinePanel = createOfflinePanel();
        cardPanel.add(noStartPanel, NO_START_CARD);
        cardPanel.add(startPanel, START_CARD);
        cardPanel.add(offlinePanel, OFFLINE_CARD);
        panel.add(cardPanel, BorderLayout.CENTER);
        return panel;
    }

    private JPanel createNoStartPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[][]para[]para[]"));

        panel.add(new MultilineLabel(FrontendMessages.getText("integration.finish.no.start", "The integration of your profiled JVM has been completed successfully. \n\nTo profile, you have to manually start your profiled JVM first.\n\nWhen you click on Finish, the remote session can be started immediately.")), "growx, wrap para");
        panel.add(startAndWaitRadio);
        panel.add(waitLaterRadio, "wrap para");
        panel.add(editSessionButton, "wrap para");
        panel.add(new MultilineLabel(FrontendMessages.getMessage("created.session.named")), "growx, wrap para");
        panel.add(noStartSessionLabel, "gapleft 15");
        return panel;
    }

    private JPanel createStartPanel() {
        // hidemode 3 makes hidden components take no space in the layout.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap, hidemode 3", "[grow]"));

        // The text differs between session conversion and integration and is fixed when the panel
        // is built.
        panel.add(new MultilineLabel(getWizard().isSessionConversion() ?
                        FrontendMessages.getText("integration.finish.start.standalone", "The conversion of your local session has been completed successfully.\n\nWhen you click on Finish, the remote session can be started and profiled by ZendeNo.") :
                        FrontendMessages.getText("integration.finish.start", "The integration of your profiled JVM has been completed successfully.\n\nWhen you click on Finish, your application server can be started and profiled by ZendeNo.")),
                "growx, wrap para");
        panel.add(startNowRadio);
        panel.add(startLaterRadio, "wrap para");

        panel.add(new MultilineLabel(FrontendMessages.getMessage("created.session.named")), "growx, wrap para");
        panel.add(startSessionLabel, "gapleft 15");
        return panel;
    }

    private JPanel createOfflinePanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[]"));
        // Left empty here; updateState fills in the offline text.
        offlineMessage = new MultilineLabel("");
        panel.add(offlineMessage, "growx");
        panel.add(new MultilineLabel(FrontendMessages.getText("integration.use.triggers.or.api", "Please make sure to use triggers or the offline profiling API to generate profiling data in your application and save snapshots for later analysis.")), "growx");
        return panel;
    }

    @Override
    public String getIndexLabel() {
        return com.zendeno.frontend.FrontendMessages.getMessage("finished.index.label");
    }

    @Override
    public boolean runConsole(Console console) throws UserCanceledException {
        console.println(FrontendMessages.getMessage("integration.finished.console"));
        // Console mode has no start choice: it prints the completion message and finishes the
        // wizard context directly.
        getWizardContext().finish();
        return true;
    }
}
