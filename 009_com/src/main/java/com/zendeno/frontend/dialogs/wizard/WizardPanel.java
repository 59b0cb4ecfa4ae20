/*
 * Base class for wizard pages that share one WizardContext. The context supplies the owner
 * provider, settings store and session options, and also receives invalid-data reports from the
 * page. The constructor calls createHelper, initUi and initListeners in that order. Overrides of
 * these methods run before the subclass's own field initializers, so they must not depend on those
 * fields. The lifecycle hooks do nothing by default, and both validity checks return true.
 */
package com.zendeno.frontend.dialogs.wizard;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.HtmlPane;
import com.welneria.framework.gui.InvalidDataListener;
import com.welneria.framework.gui.OwnerProvider;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.dialogs.SessionOptions;
import com.zendeno.frontend.dialogs.SettingsStore;
import com.zendeno.model.SessionConfig;
import com.zendeno.model.settings.JvmHome;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

public abstract class WizardPanel extends JPanel implements InvalidDataListener, ActionListener {
  /**
   * Hyperlink description that the handler from addHyperlinkHandler treats as a request to start
   * the integration wizard.
   */
  protected static final String wizardLink = "wizard";

  private WizardContext context;
  private WizardHelper helper;

  public WizardPanel(WizardContext context) {
    // This must be assigned before the hook calls below, because createHelper and the getters read
    // the context.
    this.context = context;

    createHelper();
    initUi();
    initListeners();
  }

  @Override
  public void actionPerformed(ActionEvent e) {
  }

  /**
   * Returns true unless a subclass overrides it.
   */
  public boolean isInputValid() {
    return true;
  }

  /**
   * Returns true unless a subclass overrides it; showAlert is unused in this default.
   */
  public boolean canApply(SessionConfig sessionConfig, boolean showAlert) {
    return true;
  }

  public void onEnter() {
  }

  public void onExit() {
  }

  public void applyConfig(SessionConfig sessionConfig) {
  }

  protected void createHelper() {
    // The helper is built only when usesHelper returns true; otherwise it stays null and getHelper
    // returns null.
    if (usesHelper())
      helper = new WizardHelper(getSession(), context.getModel());
  }

  public void applyHelperData(JvmHome jvmHome) {
    // When the page uses no helper, the JVM home is ignored.
    if (usesHelper())
      helper.setJvmHome(jvmHome);
  }

  protected void initUi() {
  }

  protected void initListeners() {
  }

  /**
   * Called during construction, so its answer must not depend on subclass fields.
   */
  protected boolean usesHelper() {
    return false;
  }

  protected WizardHelper getHelper() {
    return helper;
  }

  @Override
  public void invalidData(String message, JComponent component) {
    context.invalidData(message, component);
  }

  protected OwnerProvider getSession() {
    return context.getOwnerProvider();
  }

  protected SettingsStore getStore() {
    return context.getSettingsStore();
  }

  protected SessionOptions getOptions() {
    return context.getSessionOptions();
  }

  protected JPanel wrapFieldWithButton(JTextField textField, JButton button) {
    // Two columns: the text field grows, and the button sits directly after it with no gap.
    JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]0[]"));

    Dimension buttonSize = new Dimension();
    // This makes the button square, with its side equal to the field's preferred height; a
    // 24-pixel field gives a 24x24 button.
    buttonSize.width = buttonSize.height = textField.getPreferredSize().height;
    button.setPreferredSize(buttonSize);
    EdtRunner.resetButtonStyle(button);

    panel.add(textField, "grow");
    panel.add(button);

    return panel;
  }

  protected HtmlPane addHyperlinkHandler(HtmlPane htmlPane) {
    htmlPane.addHyperlinkListener(e -> {
      // Only activation events for the wizard link are handled; hover events and other links are
      // ignored.
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        if (e.getDescription().equals(wizardLink)) {
          if (Resources.showConfirm(this, FrontendMessages.getMessage("run.integration.wizard.alert"),
                                   FrontendMessages.getText("run.integration.wizard.message", "Would you like to discard all changes to this session and run an "
                                         + "integration wizard?\n\n" +
                                         "Integration wizards can also be invoked by selecting\n\n" +
                                         "Session->Integration Wizards->New Server Integration\n\n" +
                                         "from the main menu."), DialogOption.PROCEED, DialogOption.CANCEL, 3).isConfirmed()) {
            ((BaseDialog)getStore().getDialog()).cancelDialog();
            // The settings dialog is cancelled first, discarding the session's changes. The
            // integration wizard action is then handed to EdtRunner.invokeLater with this panel as
            // the event source.
            EdtRunner.invokeLater(() -> getStore().getOwnerFrame().getIntegrationWizardAction().actionPerformed(new ActionEvent(this, 0, null)));
          }

        }
      }
    });
    return htmlPane;
  }
}
