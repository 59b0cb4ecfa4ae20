/*
 * Shows one of three cards, chosen from the session handed in through setSession, and asks whether
 * to start that session on Finish. updateContent picks the mode: no session gives the offline
 * card, and a session with a non-blank start command and no remote platform gives the start card.
 * Any other session gives the no-start card. canFinish reads the radio button that belongs to the
 * current mode's card, so setSession must come before updateContent for the card shown and the
 * answer to agree. Finish is the only button this page enables.
 */
package com.zendeno.frontend.integration.wizard;

import com.zendeno.frontend.integration.appserver.IntegrationItem;
import com.zendeno.frontend.integration.appserver.WizardDialog;

import java.awt.CardLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class FinishPage extends IntegrationItem {
    public FinishPage(WizardDialog wizard, String serverName) {
        super(wizard, pageName);
        // Stored before init() because createComponents and the panel builders embed the server
        // name in radio labels and note texts.
        this.serverName = serverName;
        init();
    }

    public void setSession(com.zendeno.frontend.classpath.SessionConfig2 session) {
        this.session = session;
    }

    /**
     * Returns true only when a session exists and the "Yes" button of the current card is
     * selected. Offline mode always returns false.
     */
    public boolean canFinish() {
        if (mode == MODE_OFFLINE) return false;
        if (mode == MODE_START) return startRadio.isSelected() && session != null;
        if (mode == MODE_NO_START) return waitRadio.isSelected() && session != null;
        return false;
    }

    /**
     * Example: a session whose start command is "startup.sh", on a wizard with no remote platform,
     * selects MODE_START and shows the start card with the session name. The same session on a
     * wizard with a remote platform falls to MODE_NO_START. Label text is set before the card is
     * shown, and the superclass update runs last.
     */
    public void updateContent() {
        if (session != null) {
            if (session.getStartCommand().trim().length() > 0 && getWizard().getRemote() == null) {
                mode = MODE_START;
                startSessionLabel.setText(session.getSessionName());
                cardLayout.show(cardPanel, startCard);
            } else {
                mode = MODE_NO_START;
                noStartSessionLabel.setText(session.getSessionName());
                cardLayout.show(cardPanel, noStartCard);
            }
        } else {
            mode = MODE_OFFLINE;
            noStartSessionLabel.setText("");
            cardLayout.show(cardPanel, offlineCard);
        }
        super.updateContent();
    }

    protected String getSubtitle() {
        return getWizard().isRestricted() ? "Conversion is completed" : "Integration is completed";
    }

    /**
     * Next, Back and Cancel are disabled, which leaves Finish as the only enabled button on this
     * page.
     */
    protected void createComponents() {
        super.createComponents();
        nextButton.setEnabled(false);
        backButton.setEnabled(false);
        finishButton.setEnabled(true);
        cancelButton.setEnabled(false);
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);

        // Each pair sits in its own ButtonGroup, so at most one choice per card is selected. The
        // "Yes" option starts selected, so canFinish is true by default once a session is set.
        startRadio = new JRadioButton("Yes, start the " + serverName + " for profiling", true);
        startLaterRadio = new JRadioButton("No, I will start the session later");
        startGroup = new ButtonGroup();
        startGroup.add(startRadio);
        startGroup.add(startLaterRadio);

        waitRadio = new JRadioButton("Yes, start the session and wait for the " + serverName + ".", true);
        waitLaterRadio = new JRadioButton("No, I will start the session later");
        waitGroup = new ButtonGroup();
        waitGroup.add(waitRadio);
        waitGroup.add(waitLaterRadio);


        // The bold font is derived once from the first label and shared with the second, so both
        // session-name labels look the same.
        startSessionLabel = new JLabel("Remote session");
        Font boldFont = startSessionLabel.getFont().deriveFont(Font.BOLD);
        startSessionLabel.setFont(boldFont);
        noStartSessionLabel = new JLabel("Remote session");
        noStartSessionLabel.setFont(boldFont);
    }

    /**
     * Each card is registered under the name constant that updateContent later passes to
     * cardLayout.show; a mismatch would make the card unreachable.
     */
    protected void layoutComponents(GridBagConstraints gc) {
        noStartPanel = createNoStartPanel();
        startPanel = createStartPanel();
        offlinePanel = createOfflinePanel();
        cardPanel.add(noStartPanel, noStartCard);
        cardPanel.add(startPanel, startCard);
        cardPanel.add(offlinePanel, offlineCard);
        add(cardPanel, gc);
        gc.gridy++;
    }

    private JPanel createNoStartPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gc = createConstraints();
        // Rows are stacked by advancing gridy after each component. The left inset of 15 indents
        // the naming note and the session label under the radio buttons.
        addNote("The integration of your " + serverName + " has been completed successfully. \n\nTo profile, you have to manually start your " + serverName + " first.\n\nWhen you click on Finish, the remote session can be started immediately.\n", gc, panel);
        panel.add(waitRadio, gc);
        gc.gridy++;
        panel.add(waitLaterRadio, gc);
        gc.gridy++;
        gc.insets.left = 15;
        addNote("\nThe created session has been named\n", gc, panel);
        gc.insets.left = 15;
        panel.add(noStartSessionLabel, gc);
        // An empty panel with vertical weight and fill takes up the extra height, which keeps the
        // content pinned to the top of the card.
        gc.weighty = 1;
        gc.fill = GridBagConstraints.VERTICAL;
        panel.add(new JPanel(), gc);
        return panel;
    }

    private JPanel createStartPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gc = createConstraints();
        // When the wizard is restricted, the text speaks of converting a local session instead of
        // integrating an application server.
        addNote(getWizard().isRestricted() ?
                "The conversion of your local session has been completed successfully.\n\n" +
                "When you click on Finish, the remote session can be started and " +
                "profiled by ZendeNo.\n"
                :
                "The integration of your application server has been completed successfully.\n\n" +
                "When you click on Finish, your application server can be started and " +
                "profiled by ZendeNo.\n",
                gc, panel);
        panel.add(startRadio, gc);
        gc.gridy++;
        panel.add(startLaterRadio, gc);
        gc.gridy++;
        addNote("\nThe created session has been named\n", gc, panel);
        gc.insets.left = 15;
        panel.add(startSessionLabel, gc);
        return panel;
    }

    private JPanel createOfflinePanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gc = createConstraints();
        addNote("The start script for your offline session has been successfully created.\n\nPlease make sure to use the offline profiling API to generate profiling data in your application.", gc, panel);
        gc.weighty = 1;
        gc.fill = GridBagConstraints.VERTICAL;
        panel.add(new JPanel(), gc);
        return panel;
    }

    /**
     * Each panel builder gets fresh constraints that start at row 0 and span getGridWidth columns.
     * A new Insets is created every time because the builders change insets.left.
     */
    private GridBagConstraints createConstraints() {
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridy = 0;
        gc.gridx = 0;
        gc.weightx = 1;
        gc.gridwidth = getGridWidth();
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.insets = new Insets(0, 0, 0, 0);
        gc.anchor = GridBagConstraints.NORTHWEST;
        return gc;
    }

    public String getLabel() {
        return "Finished";
    }

    private JPanel cardPanel;
    private CardLayout cardLayout;
    private JPanel noStartPanel;
    private JPanel startPanel;
    private JPanel offlinePanel;
    private JRadioButton startRadio;
    private JRadioButton startLaterRadio;
    private ButtonGroup startGroup;
    private JRadioButton waitRadio;
    private JRadioButton waitLaterRadio;
    private ButtonGroup waitGroup;
    private JLabel startSessionLabel;
    private JLabel noStartSessionLabel;

    private com.zendeno.frontend.classpath.SessionConfig2 session;
    private String serverName;

    /**
     * Holds no-start mode until updateContent assigns the real mode.
     */
    private int mode = MODE_NO_START;

    private static final String pageName = FinishPage[].class.getComponentType().getName();
    private static final String noStartCard = "noStart";
    private static final String startCard = "start";
    private static final String offlineCard = "offline";
    private static final int MODE_NO_START = 1;
    private static final int MODE_START = 2;
    private static final int MODE_OFFLINE = 3;
}
