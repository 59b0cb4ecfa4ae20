/*
 * The last wizard page, which reports completion and offers to start the created session. Three
 * cards share a CardLayout: "start" for a local session with a start command, "noStart" for a
 * session without one or on a remote platform, and "offline" when there is no session or the
 * startup mode is OFFLINE. refresh chooses the card and records the matching state. canFinish
 * reads that state together with the radio group on the visible card, so setSessionInfo must be
 * called before refresh for a session card to appear. Only Finish is enabled, and the edit button
 * opens the session settings dialog on the same session object.
 */
package com.zendeno.frontend.integration.wizard;

import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.agent.wizard.ConfigFileUtil;
import com.zendeno.frontend.agent.wizard.IntegrationWizard;
import com.zendeno.frontend.agent.wizard.StartupMode;
import com.zendeno.frontend.panels.ConfigSync;
import com.zendeno.frontend.panels.SessionSettingsDialog;

import java.awt.BorderLayout;
import java.awt.CardLayout;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class SessionHelper extends ConfigFileUtil {

  public static final String editSessionButtonName = "editSessionButton";
  private final static String className = SessionHelper.class.getName();
  private static final String noStartCard = "noStart";
  private static final String startCard = "start";
  private static final String offlineCard = "offline";

  /**
   * Each state matches one card. state begins as noStartState until refresh sets it.
   */
  private final static int noStartState = 1;
  private final static int startState = 2;
  private final static int offlineState = 3;

  /**
   * Both radio groups reuse these names, so each name matches two buttons, one on each card.
   */
  public static final String yesName = "yes";
  public static final String noName = "no";

  private JPanel cardPanel;
  private CardLayout cardLayout;

  private JPanel noStartPanel;
  private JPanel startPanel;
  private JPanel offlinePanel;

  private JButton editSessionButton;
  private JRadioButton startNowRadio;
  private JRadioButton startLaterRadio;
  private ButtonGroup startGroup;
  private JRadioButton startAndWaitRadio;
  private JRadioButton startAndWaitLaterRadio;
  private ButtonGroup waitGroup;

  private JLabel startSessionLabel;
  private JLabel waitSessionLabel;
  private MessageLabel offlineMessage;
  private SessionConfig2 sessionConf;
  private int state = noStartState;


  public SessionHelper(IntegrationWizard wizard) {
    super(wizard, className);
    setUp();
  }

  /**
   * Stores the reference. The edit dialog later changes this same object.
   */
  public void setSessionInfo(SessionConfig2 sessionInfo) {
    this.sessionConf = sessionInfo;
  }

  /**
   * True only when the visible card's "now" radio is selected and a session exists. For example,
   * startState with startNowRadio selected and a session set returns true. Choosing
   * startLaterRadio returns false, and offlineState always returns false.
   */
  public boolean canFinish() {
    if (state == offlineState) return false;
    if (state == startState) return startNowRadio.isSelected() && sessionConf != null;
    if (state == noStartState) return startAndWaitRadio.isSelected() && sessionConf != null;
    return false;
  }

  @Override
  public void refresh() {
    // OFFLINE startup mode sends the page to the offline card even when a session exists.
    if (sessionConf != null && getWizard().showOverlay() != StartupMode.OFFLINE) {
      // A whitespace-only start command counts as empty. The start card also requires
      // createSidebar() to be null, that is, a local platform.
      if (sessionConf.getStartCommand().trim().length() > 0 && getWizard().createSidebar() == null) {
        state = startState;
        startSessionLabel.setText(sessionConf.getDescription());
        cardLayout.show(cardPanel, startCard);
      }
      else {
        state = noStartState;
        waitSessionLabel.setText(sessionConf.getDescription());
        cardLayout.show(cardPanel, noStartCard);
      }
    }
    else {
      state = offlineState;
      // Clears the leftover session description when switching to offline.
      waitSessionLabel.setText("");
      // hideOverlay() chooses between the two offline messages.
      if (getWizard().hideOverlay()) offlineMessage.setText(FrontendMessages.getMessage("integration.finish.offline.label"));
      else offlineMessage.setText(FrontendMessages.getMessage("integration.finish.profiled.label"));
      cardLayout.show(cardPanel, offlineCard);
    }
    // Whichever card is shown, the edit button appears only when the integration has a start
    // script whose getDeleteAction() is false.
    ConfigSyncPage selection = getWizard().getPlatformPadding().getStartScript();
    editSessionButton.setVisible(selection != null && !selection.getDeleteAction());

    // Runs after the card and labels are set.
    super.refresh();
  }


  @Override
  protected String getHeading() {
    return getWizard().hideOverlay() ? FrontendMessages.getMessage("conversion.completed.label") :
        FrontendMessages.getMessage("integration.completed.label");
  }

  @Override
  protected void initComponents() {
    super.initComponents();

    // Back, Next and Cancel are disabled, leaving Finish as the only way out.
    backButton.setEnabled(false);
    nextButton.setEnabled(false);
    finishButton.setEnabled(true);
    cancelButton.setEnabled(false);

    cardLayout = new CardLayout();
    cardPanel = new JPanel(cardLayout);

    editSessionButton = new JButton(FrontendMessages.getMessage("edit.session.and.synchronize.action"));
    editSessionButton.setName(editSessionButtonName);

    // Both "now" radios start selected, so canFinish is true by default once a session is shown.
    startNowRadio = new JRadioButton(FrontendMessages.getMessage("start.session.now"), true);
    startNowRadio.setName(yesName);
    startLaterRadio = new JRadioButton(FrontendMessages.getMessage("start.session.later.radio"));
    startLaterRadio.setName(noName);
    startGroup = new ButtonGroup();
    startGroup.add(startNowRadio);
    startGroup.add(startLaterRadio);


    startAndWaitRadio = new JRadioButton(FrontendMessages.getMessage("start.session.and.wait"), true);
    startAndWaitRadio.setName(yesName);
    startAndWaitLaterRadio = new JRadioButton(FrontendMessages.getMessage("start.session.later.radio"));
    startAndWaitLaterRadio.setName(noName);
    waitGroup = new ButtonGroup();
    waitGroup.add(startAndWaitRadio);
    waitGroup.add(startAndWaitLaterRadio);

    // The labels start with placeholder text that refresh replaces with the session description.
    startSessionLabel = SwingLafUtils.emphasize(new JLabel(FrontendMessages.getMessage("remote.session.label")));
    waitSessionLabel = SwingLafUtils.emphasize(new JLabel(FrontendMessages.getMessage("remote.session.label")));
  }

  @Override
  protected void addListeners() {
    super.addListeners();

    editSessionButton.addActionListener(e -> openSessionEditor());
  }


  private void openSessionEditor() {
    // setVisible(true) on the dialog returns once it closes. wasConfirmed() then decides whether
    // the config is saved asynchronously and sessionConf is synced.
    SessionSettingsDialog dialog = SessionSettingsDialog.forWindow(getWindow(), getWizard().getFrontend());
    dialog.setSessionConf(sessionConf);
    dialog.setVisible(true);
    if (!dialog.wasConfirmed()) {
      ConfigManager.getInstance().saveAsync();
      ConfigSync.syncConfig(sessionConf);
    }
  }


  @Override
  public JPanel buildPanel() {
    // cardPanel and cardLayout come from initComponents, so they must exist before this runs. Each
    // card is registered under the name that refresh passes to show().
    JPanel panel = new JPanel(new BorderLayout());
    noStartPanel = buildNoStartPanel();
    startPanel = buildStartPanel();
    offlinePanel = buildOfflinePanel();

    cardPanel.add(noStartPanel, noStartCard);
    cardPanel.add(startPanel, startCard);
    cardPanel.add(offlinePanel, offlineCard);

    panel.add(cardPanel, BorderLayout.CENTER);
    return panel;
  }

  private JPanel buildNoStartPanel() {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]",
        "[]para[][]para[]para[]"));

    panel.add(new MessageLabel(FrontendMessages.getText("integration.finish.no.start", "The integration of your profiled JVM has been completed successfully. " +
        "\n\n" + "To profile, you have to manually start your profiled JVM first." +
        "\n\n" + "When you click on Finish, the remote session can be started immediately.")), "growx, wrap para");
    panel.add(startAndWaitRadio);
    panel.add(startAndWaitLaterRadio, "wrap para");
    panel.add(editSessionButton, "wrap para");
    panel.add(new MessageLabel(FrontendMessages.getMessage("created.session.named")), "growx, wrap para");
    panel.add(waitSessionLabel, "gapleft 15");

    return panel;
  }

  private JPanel buildStartPanel() {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap, hidemode 3", "[grow]"));
    // hideOverlay() is read only once here, when the panel is built, to choose between the
    // conversion text and the integration text.
    panel.add(new MessageLabel(getWizard().hideOverlay() ?
        FrontendMessages.getText("integration.finish.start.standalone", "The conversion of your local session has been completed successfully." +
            "\n\n" + "When you click on Finish, the remote session can be started and profiled by ZendeNo.") :
        FrontendMessages.getText("integration.finish.start", "The integration of your profiled JVM has been completed successfully." +
            "\n\n" + "When you click on Finish, your application server can be started and profiled by ZendeNo.")), "growx, wrap para");
    panel.add(startNowRadio);
    panel.add(startLaterRadio, "wrap para");
    panel.add(new MessageLabel(FrontendMessages.getMessage("created.session.named")), "growx, wrap para");
    panel.add(startSessionLabel, "gapleft 15");

    return panel;
  }

  private JPanel buildOfflinePanel() {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[]"));
    // Starts empty and gets its text in refresh.
    offlineMessage = new MessageLabel("");
    panel.add(offlineMessage, "growx");
    panel.add(new MessageLabel(FrontendMessages.getText("integration.use.triggers.or.api", "Please make sure to use triggers or the offline profiling API to generate profiling data in your application and save snapshots for later analysis.")), "growx");
    return panel;
  }

  @Override
  public String getIndexLabel() {
    return com.zendeno.frontend.FrontendMessages.getMessage("finished.index.label");
  }


  @Override
  public boolean runInConsole(Console console) throws UserCanceledException {
    console.println(FrontendMessages.getMessage("integration.finished.console"));
    // The console path completes the wizard directly and asks nothing about starting the session.
    getWizardPage().completeWizard();
    return true;
  }

}
