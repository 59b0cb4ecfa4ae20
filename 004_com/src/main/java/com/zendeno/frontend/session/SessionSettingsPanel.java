package com.zendeno.frontend.session;

import com.welneria.framework.gui.ButtonLayoutUtils;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.HyperlinkTextPane;
import com.welneria.framework.gui.InvalidDataListener;
import com.welneria.framework.gui.ResettableSettings;
import com.welneria.framework.gui.StackedDialog;
import com.zendeno.config.SessionConfig;
import com.zendeno.backend.settings.Jre;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.settings.JarPathEditor;
import com.zendeno.frontend.settings.SettingsHost;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.miginfocom.swing.MigLayout;

/**
 * Base class for the panels of a session view.
 */
public abstract class SessionSettingsPanel extends JPanel implements InvalidDataListener, ActionListener
{
  /** the flag for the wizard hyperlink description */
  protected static final String WIZARD_TAG = "wizard";
  /** the parent view */
  private SessionView context;
  /** the field binder */
  private JresPanel fieldBinder;


  /**
   * Creates a new instance.
   * @param context the context
   */
  public SessionSettingsPanel(SessionView context)
  {
    // The order matters. The context must be set before initFieldBinder, which reads the dialog
    // and the JDK model from it. Because these overridable methods run inside the constructor,
    // subclass field initializers have not run yet, so overrides must not rely on subclass fields.
    this.context = context;
    initFieldBinder();
    buildComponents();
    initListeners();
  }


  /**
   * May be overwritten to handle action events.
   * @param e the event
   */
  @Override
  public void actionPerformed(ActionEvent e)
  {
  }


  /**
   * Indicates whether this page is valid.
   * @return <code>true</code> by default
   */
  public boolean isPageValid()
  {
    // Pages are valid unless a subclass overrides this.
    return true;
  }


  /**
   * May be overwritten to validate the given session.
   * @param session the session
   * @param isFinished whether the session is finished
   * @return <code>true</code> if this page executed successfully
   */
  public boolean validateSession(SessionConfig session, boolean isFinished)
  {
    return true;
  }


  /**
   * May be overwritten to react when this page is shown.
   */
  public void onPageShown()
  {
  }


  /**
   * May be overwritten to react when this page is hidden.
   */
  public void onPageHidden()
  {
  }


  /**
   * May be overwritten to react when the session changes.
   * @param session the new session
   */
  public void onSessionChanged(SessionConfig session)
  {
  }


  /**
   * Creates the field binder if this page uses one.
   */
  protected void initFieldBinder()
  {
    // fieldBinder stays null unless usesFieldBinder returns true. It must answer the same way here
    // as in applyFieldValues, or a null binder would be used.
    if (usesFieldBinder())
      fieldBinder = new JresPanel(getDialogSettings(), context.getJdkModel());
  }


  /**
   * Passes the selected JRE to the field binder.
   * @param jre the JVM that was selected
   */
  public void applyFieldValues(Jre jre)
  {
    // This guard mirrors initFieldBinder, so a page without a binder ignores the JRE.
    if (usesFieldBinder())
      fieldBinder.selectJre(jre);
  }


  /**
   * May be overwritten to construct the controls.
   */
  protected void buildComponents()
  {
  }


  /**
   * May be overwritten to add listeners.
   */
  protected void initListeners()
  {
  }


  /**
   * May be overwritten to indicate if this page uses a field binder created by {@link #initFieldBinder()}.
   * @return <code>true</code> to indicate that this page uses a field binder
   */
  protected boolean usesFieldBinder()
  {
    return false;
  }


  /**
   * Returns the field binder.
   * @return the binder or <code>null</code>
   */
  protected JresPanel getFieldBinder()
  {
    // This is null when the page does not use a field binder.
    return fieldBinder;
  }


  /**
   * Invoked by some components when invalid data is found in a field.
   * @param warningDescription the warning description
   * @param component the component which holds the invalid data
   */
  @Override
  public void invalidData(String warningDescription, JComponent component)
  {
    // Invalid data is reported to the owning session view rather than handled per page.
    context.invalidData(warningDescription, component);
  }


  /**
   * Returns the dialog settings of the view.
   * @return the settings
   */
  protected StackedDialog getDialogSettings()
  {
    return context.getDialog();
  }


  /**
   * Returns the controller for the view.
   * @return the controller
   */
  protected SettingsHost getController()
  {
    return context.getController();
  }


  /**
   * Returns the chooser.
   * @return the chooser
   */
  protected JarPathEditor getChooser()
  {
    return context.getChooser();
  }


  /**
   * Creates a panel that lays out a text field and a button.
   * @param textField the text field
   * @param button the button
   * @return the panel
   */
  protected JPanel createFieldWithButton(JTextField textField, JButton button)
  {
    // "insets 0" removes the padding, the text field column grows, and there is zero gap before
    // the button column.
    JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]0[]"));
    Dimension buttonSize = new Dimension();
    // The button is made square, with its side equal to the field's preferred height; a
    // 24-pixel-high field gives a 24 x 24 button.
    buttonSize.width = buttonSize.height = textField.getPreferredSize().height;
    button.setPreferredSize(buttonSize);
    ButtonLayoutUtils.fixSize((JComponent)button);
    panel.add(textField, "grow");
    panel.add(button);
    return panel;
  }


  /**
   * Handles clicks on the hyperlink to the wizard.
   * @param textPane the text pane
   * @return the pane for chaining calls
   */
  protected HyperlinkTextPane withHyperlinks(HyperlinkTextPane textPane)
  {
    textPane.addHyperlinkListener(new HyperlinkListener()
    {
      public void hyperlinkUpdate(HyperlinkEvent e)
      {
        // Only activated links whose description equals WIZARD_TAG are handled; all other links
        // are ignored.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getDescription().equals(WIZARD_TAG)) {
          // After confirmation, all unsaved changes to this session are discarded before the
          // wizard is started.
          if (FrontendUi.showEnumDialog(SessionSettingsPanel.this, FrontendMessages.getMessage("run.integration.wizard.alert"), FrontendMessages.getText("run.integration.wizard.message", "Would you like to discard all changes to this session and run an integration wizard?\n\nIntegration wizards can also be invoked by selecting\n\nSession->Integration Wizards->New Server Integration\n\nfrom the main menu."), DialogOption.PROCEED, DialogOption.CANCEL, 3).isAffirmative()) {
            ((ResettableSettings)getController().getView()).discardChanges();
            // The wizard starts in a later EDT event, after the hyperlink handling and the discard
            // have finished.
            SwingUtils.runLater(new Runnable()
            {
              public void run()
              {
                getController().getFrontendContext().getIntegrationWizardAction().actionPerformed(new ActionEvent(SessionSettingsPanel.this, 0, null));
              }
            });
          }
        }
      }
    });
    return textPane;
  }
}
