/*
 * Final wizard page that reports the result and offers to start the created session. refreshState
 * picks one of three states (offline, start or no start) from the session config, the wizard's
 * startup setting and whether a remote target exists. It stores that state and shows the matching
 * card of cardPanel. isFinishAllowed combines the state with the radio buttons of the shown card,
 * so its answer is current only after refreshState has run. setSettings must supply the session
 * before that refresh, because with none the page falls to the offline card. In console mode the
 * page prints a message and finishes the wizard directly.
 */
package com.zendeno.frontend.appserver.wizard;

import com.welneria.framework.gui.MultiLineLabel;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.appserver.ConversionWizard;
import com.zendeno.frontend.appserver.WizardContext;
import com.zendeno.frontend.appserver.WizardPage;
import com.zendeno.frontend.settings.ConfigSynchronizer;
import com.zendeno.frontend.settings.SessionSettingsDialog;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Font;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class ProfilingOptions extends WizardPage {
    public static final String EDIT_SESSION_BUTTON_NAME = "editSessionButton";

    private static final String CLASS_NAME = ProfilingOptions.class.getName();

    /**
     * Each card name is used twice, to register a panel in buildPanel and to show it in
     * refreshState, so both uses must match.
     */
    private static final String NO_START_CARD = "noStart";
    private static final String START_CARD = "start";
    private static final String OFFLINE_CARD = "offline";

    /**
     * These states mirror the three cards; the field starts at STATE_NO_START until the first
     * refresh sets it.
     */
    private static final int STATE_NO_START = 1;
    private static final int STATE_START = 2;
    private static final int STATE_OFFLINE = 3;

    /**
     * Both radio groups reuse these names, so a "now" button and a "later" button carry each name,
     * one pair on each card.
     */
    public static final String YES_NAME = "yes";
    public static final String NO_NAME = "no";

    private JPanel cardPanel;
    private CardLayout cardLayout;

    private JPanel noStartPanel;
    private JPanel startPanel;
    private JPanel offlinePanel;

    private JButton editSessionButton;

    private JRadioButton startNowRadio;
    private JRadioButton startLaterRadio;
    private ButtonGroup startGroup;

    private JRadioButton waitNowRadio;
    private JRadioButton waitLaterRadio;
    private ButtonGroup waitGroup;

    private JLabel startLabel;
    private JLabel noStartLabel;

    private MultiLineLabel offlineMessage;

    /**
     * Session supplied by setSettings; while it is null, refreshState picks the offline state and
     * isFinishAllowed gives false.
     */
    private SessionConfig sessionConfig;

    private int state = STATE_NO_START;

    public ProfilingOptions(WizardContext wizardContext) {
        super(wizardContext, CLASS_NAME);
        initialize();
    }

    public void setSettings(SessionConfig sessionConf) {
        this.sessionConfig = sessionConf;
    }

    /**
     * Example: in STATE_START with startLaterRadio selected the result is false even with a
     * session set, and with startNowRadio selected and a session it is true. STATE_NO_START does
     * the same with the wait buttons, and the offline state always gives false.
     */
    public boolean isFinishAllowed() {
        if (state == STATE_OFFLINE) {
            return false;
        } else if (state == STATE_START) {
            return startNowRadio.isSelected() && sessionConfig != null;
        } else if (state == STATE_NO_START) {
            return waitNowRadio.isSelected() && sessionConfig != null;
        } else {
            return false;
        }
    }

    @Override
    public void refreshState() {
        // Checks run in order: a null session or an OFFLINE startup setting wins first. Next, a
        // non-blank start script with no remote target gives START. Anything else, such as a
        // remote target or a blank script, gives NO_START. getStartScript must not return null,
        // since trim is called on it.
        if (sessionConfig == null || getWizard().getStartupSettings() == ConversionWizard.OFFLINE) {
            state = STATE_OFFLINE;
            // Clears the session name left on the no-start card by an earlier refresh.
            noStartLabel.setText("");

            // Rest mode chooses which offline message appears above the fixed triggers text.
            if (getWizard().isRestMode()) {
                offlineMessage.setText(FrontendMessages.getMessage("integration.finish.offline.label"));
            } else {
                offlineMessage.setText(FrontendMessages.getMessage("integration.finish.profiled.label"));
            }

            cardLayout.show(cardPanel, OFFLINE_CARD);
        } else if (sessionConfig.getStartScript().trim().length() > 0 && getWizard().getRemoteTarget() == null) {
            state = STATE_START;
            startLabel.setText(sessionConfig.getName());
            cardLayout.show(cardPanel, START_CARD);
        } else {
            state = STATE_NO_START;
            noStartLabel.setText(sessionConfig.getName());
            cardLayout.show(cardPanel, NO_START_CARD);
        }

        // The edit button is shown only when sync settings exist and the startup mode is chosen in
        // them; the button sits only on the no-start card.
        SyncSettings syncSettings = getWizard().getAppserverSettings().getSyncSettings();
        editSessionButton.setVisible(syncSettings != null && ! syncSettings.isApplyOnConnect());

        super.refreshState();
    }

    @Override
    protected String getAppserverSettings() {
        // Rest mode chooses between the conversion and integration completion titles.
        return getWizard().isRestMode() ?
                FrontendMessages.getMessage("conversion.completed.label") :
                FrontendMessages.getMessage("integration.completed.label");
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        // On this last page Next and Back stay disabled, only Cancel is enabled, and Finish starts
        // disabled.
        nextButton.setEnabled(false);
        backButton.setEnabled(false);
        cancelButton.setEnabled(true);
        finishButton.setEnabled(false);

        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);

        editSessionButton = new JButton(FrontendMessages.getMessage("edit.session.and.synchronize.action"));
        editSessionButton.setName(EDIT_SESSION_BUTTON_NAME);

        // Both "now" buttons start selected, so once a session is set and refreshState has run,
        // isFinishAllowed is true without any user choice.
        startNowRadio = new JRadioButton(FrontendMessages.getMessage("start.session.now"), true);
        startNowRadio.setName(YES_NAME);
        startLaterRadio = new JRadioButton(FrontendMessages.getMessage("start.session.later.radio"));
        startLaterRadio.setName(NO_NAME);
        startGroup = new ButtonGroup();
        startGroup.add(startNowRadio);
        startGroup.add(startLaterRadio);

        waitNowRadio = new JRadioButton(FrontendMessages.getMessage("start.session.and.wait"), true);
        waitNowRadio.setName(YES_NAME);
        waitLaterRadio = new JRadioButton(FrontendMessages.getMessage("start.session.later.radio"));
        waitLaterRadio.setName(NO_NAME);
        waitGroup = new ButtonGroup();
        waitGroup.add(waitNowRadio);
        waitGroup.add(waitLaterRadio);

        startLabel = new JLabel(FrontendMessages.getMessage("remote.session.label"));
        // The bold font is derived once from startLabel and shared by both session-name labels.
        Font font = startLabel.getFont().deriveFont(Font.BOLD);
        startLabel.setFont(font);

        noStartLabel = new JLabel(FrontendMessages.getMessage("remote.session.label"));
        noStartLabel.setFont(font);
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        editSessionButton.addActionListener(e -> openSessionEditor());
    }

    /**
     * When setVisible returns and the dialog was not canceled, the whole configuration is saved
     * and then this session is synchronized; a canceled dialog does neither.
     */
    private void openSessionEditor() {
        SessionSettingsDialog dialog = SessionSettingsDialog.forWindow(getParentWindow(), getWizard().getLaunchTarget());
        dialog.setSessionConf(sessionConfig);
        dialog.setVisible(true);
        if (!dialog.isCanceled()) {
            ConfigManager.getInstance().saveConfig();
            ConfigSynchronizer.synchronize(sessionConfig);
        }
    }

    @Override
    public JPanel buildPanel() {
        // All three cards are built up front and added under their names; refreshState switches
        // between them by name only.
        JPanel panel = new JPanel(new BorderLayout());

        noStartPanel = buildNoStartPanel();
        startPanel = buildStartPanel();
        offlinePanel = buildOfflinePanel();

        cardPanel.add(noStartPanel, NO_START_CARD);
        cardPanel.add(startPanel, START_CARD);
        cardPanel.add(offlinePanel, OFFLINE_CARD);
        panel.add(cardPanel, BorderLayout.CENTER);

        return panel;
    }

    private JPanel buildNoStartPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[][]para[]para[]"));

        panel.add(new MultiLineLabel(FrontendMessages.getText("integration.finish.no.start", "The integration of your profiled JVM has been completed successfully. \n\n" +
                "To profile, you have to manually start your profiled JVM first.\n\n" +
                "When you click on Finish, the remote session can be started immediately.")),
                "growx, wrap para");
        panel.add(waitNowRadio);
        panel.add(waitLaterRadio, "wrap para");
        // The edit button is added only to this card, so showing or hiding it in refreshState
        // affects only the no-start view.
        panel.add(editSessionButton, "wrap para");
        panel.add(new MultiLineLabel(FrontendMessages.getMessage("created.session.named")), "growx, wrap para");
        panel.add(noStartLabel, "gapleft 15");

        return panel;
    }

    private JPanel buildStartPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap, hidemode 3", "[grow]"));

        // Rest mode is read when the panel is built, so a later refresh does not change this text.
        panel.add(new MultiLineLabel(getWizard().isRestMode() ?
                FrontendMessages.getText("integration.finish.start.standalone",
                        "The conversion of your local session has been completed successfully.\n\n" +
                        "When you click on Finish, the remote session can be started and profiled by ZendeNo.") :
                FrontendMessages.getText("integration.finish.start",
                        "The integration of your profiled JVM has been completed successfully.\n\n" +
                        "When you click on Finish, your application server can be started and profiled by ZendeNo.")),
                "growx, wrap para");
        panel.add(startNowRadio);
        panel.add(startLaterRadio, "wrap para");
        panel.add(new MultiLineLabel(FrontendMessages.getMessage("created.session.named")), "growx, wrap para");
        panel.add(startLabel, "gapleft 15");

        return panel;
    }

    private JPanel buildOfflinePanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[]"));

        // Starts empty until refreshState fills in the offline or profiled message.
        offlineMessage = new MultiLineLabel("");
        panel.add(offlineMessage, "growx");
        panel.add(new MultiLineLabel(FrontendMessages.getText("integration.use.triggers.or.api", "Please make sure to use triggers or the offline profiling API " +
                "to generate profiling data in your application and save snapshots for later analysis.")),
                "growx");

        return panel;
    }

    @Override
    public String getScreenName() {
        return FrontendMessages.getMessage("finished.index.label");
    }

    @Override
    public boolean handleConsole(Console console) throws UserCanceledException {
        // The console path prints the finish message and ends the wizard at once, offering no
        // choice to start the session.
        console.println(FrontendMessages.getMessage("integration.finished.console"));
        getController().finishWizard();
        return true;
    }
}
