/*
 * Final wizard page that shows one of three cards: offline completion, an offer to start the
 * session by its start command, or an offer to start the session and wait for the product being
 * integrated. refreshState picks the card and records it in state. isReadyToStart combines that
 * state with the card's Yes radio and a non-null session. setSession has to be called before
 * refreshState, because with no session the offline card is always chosen. At creation only the
 * Finish button is enabled.
 */
package com.zendeno.frontend.integration.setup;

import com.welneria.framework.gui.PlainTextArea;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.integration.StartupMode;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.frontend.session.ConfigSync;
import com.zendeno.frontend.session.SessionSettingsDialog;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Font;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class StartScriptSetup extends WizardPage {
    public static final String EDIT_BUTTON_NAME = "editSessionButton";

    private static final String CLASS_NAME = StartScriptSetup.class.getName();

    private static final String NO_START_CARD = "noStart";
    private static final String START_CARD = "start";
    private static final String OFFLINE_CARD = "offline";

    /**
     * Card codes kept in state; STATE_NO_START is the value until refreshState runs.
     */
    private static final int STATE_NO_START = 1;
    private static final int STATE_START = 2;
    private static final int STATE_OFFLINE = 3;

    public static final String YES_NAME = "yes";
    public static final String NO_NAME = "no";

    private JPanel cardPanel;
    private CardLayout cards;
    private JPanel noStartPanel;
    private JPanel startPanel;
    private JPanel offlinePanel;

    private JButton editSessionButton;
    private JRadioButton startYesButton;
    private JRadioButton startNoButton;
    private ButtonGroup startGroup;
    private JRadioButton waitYesButton;
    private JRadioButton waitNoButton;
    private ButtonGroup waitGroup;
    private JLabel startSessionLabel;
    private JLabel noStartSessionLabel;
    private PlainTextArea offlineMessage;

    private SessionConfig sessionConfig;
    private String integrationName;
    private int state = STATE_NO_START;

    public StartScriptSetup(WizardContext wizardContext, String integrationName) {
        super(wizardContext, CLASS_NAME);
        this.integrationName = integrationName;
        initialize();
    }

    public void setSession(SessionConfig sessionConfig) {
        this.sessionConfig = sessionConfig;
    }

    public boolean isReadyToStart() {
        // Offline is never ready. The other two cards need their own Yes radio and a session, e.g.
        // the start card with "No" selected gives false.
        if (state == STATE_OFFLINE) {
            return false;
        }

        if (state == STATE_START) {
            return startYesButton.isSelected() && sessionConfig != null;
        } else if (state == STATE_NO_START) {
            return waitYesButton.isSelected() && sessionConfig != null;
        } else {
            return false;
        }
    }

    @Override
    public void refreshState() {
        // Offline applies when there is no session or the startup mode is OFFLINE. The message
        // depends on isRestMode and is set again on every refresh.
        if (sessionConfig == null || getWizard().getStartupMode() == StartupMode.OFFLINE) {
            state = STATE_OFFLINE;
            noStartSessionLabel.setText("");
            if (getWizard().isRestMode()) {
                offlineMessage.setText(
                        "The start script for your offline session has been successfully created."
                );
            } else {
                offlineMessage.setText(
                        "The integration of your " + integrationName + " has been completed successfully."
                );
            }
            cards.show(cardPanel, OFFLINE_CARD);
        } else {
            // The start card needs a start command that is not blank after trimming and a null
            // result from hideOverlay; otherwise the no-start card is shown.
            String startCommand = sessionConfig.getStartCommand().trim();
            if (startCommand.length() > 0 && getWizard().hideOverlay() == null) {
                state = STATE_START;
                startSessionLabel.setText(sessionConfig.getSessionName());
                cards.show(cardPanel, START_CARD);
            } else {
                state = STATE_NO_START;
                noStartSessionLabel.setText(sessionConfig.getSessionName());
                cards.show(cardPanel, NO_START_CARD);
            }
        }
        // The edit button shows only when a LocalConfigSetup exists and apply-on-connect is not
        // selected. It is set before super.refreshState runs.
        LocalConfigSetup configSetup = getWizard().showOverlay().getConfigSetup();
        editSessionButton.setVisible(configSetup != null && !configSetup.isApplyOnConnect());
        super.refreshState();
    }

    @Override
    protected String getDescription() {
        return getWizard().isRestMode() ? "Conversion is completed" : "Integration is completed";
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // On this page only Finish is enabled; Next, Back and Cancel are disabled as the
        // components are built.
        nextButton.setEnabled(false);
        backButton.setEnabled(false);
        finishButton.setEnabled(true);
        cancelButton.setEnabled(false);

        cards = new CardLayout();
        cardPanel = new JPanel(cards);

        editSessionButton = new JButton("Edit Session And Synchronize Config");
        editSessionButton.setName(EDIT_BUTTON_NAME);

        // Each card has its own ButtonGroup with Yes selected by default. Both pairs reuse
        // YES_NAME and NO_NAME.
        startYesButton = new JRadioButton("Yes, start the " + integrationName + " for profiling", true);
        startYesButton.setName(YES_NAME);
        startNoButton = new JRadioButton("No, I will start the session later");
        startNoButton.setName(NO_NAME);
        startGroup = new ButtonGroup();
        startGroup.add(startYesButton);
        startGroup.add(startNoButton);

        waitYesButton =
                new JRadioButton(
                        "Yes, start the session and wait for the " + integrationName + ".",
                        true
                );
        waitYesButton.setName(YES_NAME);
        waitNoButton = new JRadioButton("No, I will start the session later");
        waitNoButton.setName(NO_NAME);
        waitGroup = new ButtonGroup();
        waitGroup.add(waitYesButton);
        waitGroup.add(waitNoButton);

        startSessionLabel = new JLabel("Remote session");
        // One bold font is derived once and shared by both session-name labels.
        Font font = startSessionLabel.getFont().deriveFont(Font.BOLD);
        startSessionLabel.setFont(font);
        noStartSessionLabel = new JLabel("Remote session");
        noStartSessionLabel.setFont(font);
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        editSessionButton.addActionListener(e -> editSession());
    }

    /**
     * Shows the settings dialog for the current sessionConfig. After setVisible returns, the
     * isCommitted result decides whether the profiler config is saved asynchronously and the
     * session config synchronised.
     */
    private void editSession() {
        final SessionSettingsDialog sessionSettingsDialog = SessionSettingsDialog.getInstance(getDialog(), getWizard().createSidebar());

        sessionSettingsDialog.applySessionConf(sessionConfig);
        sessionSettingsDialog.setVisible(true);
        if (!sessionSettingsDialog.isCommitted()) {
            ProfilerConfig.getInstance().saveAsync();
            ConfigSync.syncConfig(sessionConfig);
        }
    }

    @Override
    public JPanel buildPanel() {
        // All three cards are registered on the shared CardLayout under their names, so
        // refreshState can switch between them with cards.show.
        JPanel p = new JPanel(new BorderLayout());

        noStartPanel = buildNoStartPanel();
        startPanel = buildStartPanel();
        offlinePanel = buildOfflinePanel();

        cardPanel.add(noStartPanel, NO_START_CARD);
        cardPanel.add(startPanel, START_CARD);
        cardPanel.add(offlinePanel, OFFLINE_CARD);

        p.add(cardPanel, BorderLayout.CENTER);

        return p;
    }

    private JPanel buildNoStartPanel() {
        JPanel p = new JPanel(
                new MigLayout(
                        "insets 0, wrap",
                        "[grow]",
                        "[]para[][]para[]para[]"
                )
        );

        p.add(
                new PlainTextArea(
                        "The integration of your " + integrationName + " has been completed successfully. \n\n" +
                                "To profile, you have to manually start your " + integrationName + " first.\n\n" +
                                "When you click on Finish, the remote session can be started immediately."
                ),
                "growx, wrap para"
        );

        p.add(waitYesButton);
        p.add(waitNoButton, "wrap para");

        // The edit button sits only on the no-start card, so its visibility matters only while
        // that card is showing.
        p.add(editSessionButton, "wrap para");

        p.add(
                new PlainTextArea("The created session has been named"),
                "growx, wrap para"
        );
        p.add(noStartSessionLabel, "gapleft 15");

        return p;
    }

    private JPanel buildStartPanel() {
        // hidemode 3 makes invisible components take no space in the layout.
        JPanel p = new JPanel(new MigLayout("insets 0, wrap, hidemode 3", "[grow]"));

        // The text is chosen once, when the panel is built, from isRestMode; it is not updated by
        // later refreshes.
        p.add(
                new PlainTextArea(
                        getWizard().isRestMode() ? (
                                "The conversion of your local session has been completed successfully.\n\n" +
                                        "When you click on Finish, the remote session can be started and profiled by " +
                                        "ZendeNo."
                        ) : (
                                "The integration of your " + integrationName + " has " +
                                        "been completed successfully.\n\n" +
                                        "When you click on Finish, your application server can be started " +
                                        "and profiled by " +
                                        "ZendeNo" + "."
                        )
                ),
                "growx, wrap para"
        );

        p.add(startYesButton);
        p.add(startNoButton, "wrap para");

        p.add(
                new PlainTextArea("The created session has been named"),
                "growx, wrap para"
        );
        p.add(startSessionLabel, "gapleft 15");

        return p;
    }

    private JPanel buildOfflinePanel() {
        JPanel p = new JPanel(
                new MigLayout(
                        "insets 0, wrap",
                        "[grow]",
                        "[]para[]"
                )
        );

        // Starts empty and is filled by refreshState when the offline card is chosen.
        offlineMessage = new PlainTextArea("");
        p.add(
                offlineMessage,
                "growx"
        );
        p.add(
                new PlainTextArea(
                        "Please make sure to use triggers or the offline profiling API to generate " +
                                "profiling data in your application and save snapshots for later analysis."
                ),
                "growx"
        );

        return p;
    }

    @Override
    public String getTitle() {
        return "Finished";
    }

    /**
     * Console mode only prints the completion message and then calls cancel on the wizard panel;
     * no session start is offered.
     */
    @Override
    public boolean runConsole(Console console) throws UserCanceledException {
        console.println(
                "The integration of your " + integrationName + " has been completed successfully."
        );
        getWizardPanel().cancel();
        return true;
    }
}
