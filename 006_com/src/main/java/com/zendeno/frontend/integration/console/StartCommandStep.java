/*
 * The last wizard page, which shows one of three cards depending on the session and the startup
 * mode, and reports through canFinish whether the user chose to launch the session. updateLabels
 * picks the mode from the session given to setSessionConfig and from the wizard context, so
 * setSessionConfig must be called first for the start or integrate card to appear. Only Finish is
 * enabled on this page. The console variant ignores the cards, prints one message and finishes the
 * wizard itself.
 */
package com.zendeno.frontend.integration.console;

import com.welneria.framework.gui.WrappingTextLabel;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.integration.StartupMode;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.session.Session;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Font;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class StartCommandStep extends WizardPage {
    private static final String CLASS_NAME = StartCommandStep.class.getName();

    private static final String NO_START_CARD = "noStart";
    private static final String START_CARD = "start";
    private static final String OFFLINE_CARD = "offline";

    /**
     * Mode values set by updateLabels and read by canFinish.
     */
    private static final int MODE_INTEGRATE = 1;
    private static final int MODE_START = 2;
    private static final int MODE_OFFLINE = 3;

    private JPanel cardPanel;
    private CardLayout cardLayout;
    private JPanel noStartPanel;
    private JPanel startPanel;
    private JPanel offlinePanel;
    private JRadioButton startYesButton;
    private JRadioButton startNoButton;
    private ButtonGroup startGroup;
    private JRadioButton waitYesButton;
    private JRadioButton waitNoButton;
    private ButtonGroup waitGroup;
    private JLabel startSessionLabel;
    private JLabel offlineSessionLabel;
    private WrappingTextLabel offlineMessage;
    private Session sessionConfig;
    private String integrationName;

    /**
     * Stays MODE_INTEGRATE until updateLabels runs.
     */
    private int mode = MODE_INTEGRATE;

    public StartCommandStep(WizardContext context, String integrationName) {
        super(context, CLASS_NAME);
        this.integrationName = integrationName;

        setupGui();
    }

    public void setSessionConfig(Session sessionConfig) {
        this.sessionConfig = sessionConfig;
    }

    /**
     * True only when a session is set and the Yes choice of the card in use is selected; the
     * offline mode never returns true. For example, the start card with No selected gives false.
     */
    public boolean canFinish() {
        if (mode == MODE_OFFLINE) {
            return false;
        }
        if (mode == MODE_START) {
            return startYesButton.isSelected() && sessionConfig != null;
        }
        if (mode == MODE_INTEGRATE) {
            return waitYesButton.isSelected() && sessionConfig != null;
        }
        return false;
    }

    @Override
    public void updateLabels() {
        // A session combined with any startup mode other than offline gives the start or integrate
        // card; a missing session or an offline startup always gives the offline card.
        if (sessionConfig != null && getContext().getStartupMode() != StartupMode.OFFLINE) {
            // The start card needs a non-blank start command and no session already selected in
            // the context; otherwise the integrate card is shown, and the name goes into
            // offlineSessionLabel, the label placed on that card.
            if (sessionConfig.getStartCommand().trim().length() > 0 && getContext().getSelectedSession() == null) {
                mode = MODE_START;
                startSessionLabel.setText(sessionConfig.getName());
                cardLayout.show(cardPanel, START_CARD);
            } else {
                mode = MODE_INTEGRATE;
                offlineSessionLabel.setText(sessionConfig.getName());
                cardLayout.show(cardPanel, NO_START_CARD);
            }
        } else {
            mode = MODE_OFFLINE;
            offlineSessionLabel.setText("");
            // The offline message depends on whether the wizard is converting a session or
            // integrating.
            if (getContext().isConversion()) {
                offlineMessage.setText("The start script for your offline session has been successfully created.");
            } else {
                offlineMessage.setText("The integration of your " + integrationName + " has been completed successfully.");
            }
            cardLayout.show(cardPanel, OFFLINE_CARD);
        }
        super.updateLabels();
    }

    @Override
    protected String getDescription() {
        return getContext().isConversion() ? "Conversion is completed" : "Integration is completed";
    }

    @Override
    protected void initialize() {
        super.initialize();
        // The page ends the wizard: Next, Back and Cancel are disabled, so only Finish can be
        // used.
        nextButton.setEnabled(false);
        backButton.setEnabled(false);
        finishButton.setEnabled(true);
        cancelButton.setEnabled(false);

        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);
        // Both Yes buttons start selected, so canFinish gives true by default once a session is
        // set.
        startYesButton = new JRadioButton("Yes, start the " + integrationName + " for profiling", true);
        // The two Yes buttons share the component name "yes" and the two No buttons share "no";
        // each pair sits on a different card.
        startYesButton.setName("yes");
        startNoButton = new JRadioButton("No, I will start the session later");
        startNoButton.setName("no");
        startGroup = new ButtonGroup();
        startGroup.add(startYesButton);
        startGroup.add(startNoButton);
        waitYesButton = new JRadioButton("Yes, start the session and wait for the " + integrationName + ".", true);
        waitYesButton.setName("yes");
        waitNoButton = new JRadioButton("No, I will start the session later");
        waitNoButton.setName("no");
        waitGroup = new ButtonGroup();
        waitGroup.add(waitYesButton);
        waitGroup.add(waitNoButton);
        startSessionLabel = new JLabel("Remote session");
        // One bold font is derived once and shared by both session-name labels.
        Font boldFont = startSessionLabel.getFont().deriveFont(Font.BOLD);
        startSessionLabel.setFont(boldFont);
        offlineSessionLabel = new JLabel("Remote session");
        offlineSessionLabel.setFont(boldFont);
    }

    @Override
    public JPanel createContent() {
        JPanel panel = new JPanel(new BorderLayout());

        // These panels reuse the buttons, labels and cardPanel made in initialize, so initialize
        // must have run first.
        noStartPanel = createNoStartPanel();
        startPanel = createStartPanel();
        offlinePanel = createOfflinePanel();

        // The card names must match the keys passed to cardLayout.show in updateLabels.
        cardPanel.add(noStartPanel, NO_START_CARD);
        cardPanel.add(startPanel, START_CARD);
        cardPanel.add(offlinePanel, OFFLINE_CARD);

        panel.add(cardPanel, BorderLayout.CENTER);
        return panel;
    }

    private JPanel createNoStartPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[][]para[]para[]"));
        panel.add(new WrappingTextLabel(
                "The integration of your " + integrationName + " has been completed successfully. \n\n" +
                        "To profile, you have to manually start your " + integrationName + " first.\n\n" +
                        "When you click on Finish, the remote session can be started immediately.")
                , "growx");
        panel.add(waitYesButton);
        panel.add(waitNoButton);
        panel.add(new WrappingTextLabel("The created session has been named"), "growx");
        panel.add(offlineSessionLabel, "gapleft 15");

        return panel;
    }

    private JPanel createStartPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[][]para[]para[]"));
        // The start text is fixed when the page is built, using the conversion flag as it stands
        // at that moment.
        panel.add(new WrappingTextLabel(getContext().isConversion() ?
                "The conversion of your local session has been completed successfully.\n\n" +
                "When you click on Finish, the remote session can be started and profiled by ZendeNo." :
                        "The integration of your " + integrationName + " has " +
                        "been completed successfully.\n\n" +
                        "When you click on Finish, your application server can be started " +
                        "and profiled by " + "ZendeNo" + "."), "growx");
        panel.add(startYesButton);
        panel.add(startNoButton);
        panel.add(new WrappingTextLabel("The created session has been named"), "growx");
        panel.add(startSessionLabel, "gapleft 15");

        return panel;
    }

    private JPanel createOfflinePanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[]"));
        // Empty until updateLabels fills it in for the offline mode.
        offlineMessage = new WrappingTextLabel("");
        panel.add(offlineMessage, "growx");
        panel.add(new WrappingTextLabel("Please make sure to use triggers or the offline profiling API " +
                "to generate profiling data in your application and save snapshots for later analysis."), "growx");

        return panel;
    }

    @Override
    public String getTitle() {
        return "Finished";
    }

    @Override
    public boolean runConsole(Console con) throws UserCanceledException {
        // Console mode uses neither the mode nor the cards; it prints this fixed message and
        // finishes the wizard directly.
        con.println("The integration of your " + integrationName + " has been completed successfully.");
        getWizard().finish();
        return true;
    }
}
