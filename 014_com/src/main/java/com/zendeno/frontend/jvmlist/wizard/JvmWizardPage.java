package com.zendeno.frontend.jvmlist.wizard;

import com.welneria.framework.wizard.WizardPage;
import com.zendeno.frontend.jvmlist.JvmWizard;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Base class for JVMs wizard pages.
 */
public abstract class JvmWizardPage extends WizardPage {

  /**
   * Constructor.
   * @param w the underlying wizard
   * @param pageId the page id
   */
  public JvmWizardPage(JvmWizard w, String pageId) {
    super(w, pageId);
  }

  /**
   * Empty by default; subclasses override it to react when the page is entered.
   */
  public void onEnter() {}

  @Override
  public String getDescription() {
    return null;
  }

  @Override
  protected boolean isPageComplete() {
    // Pages count as complete unless a subclass says otherwise.
    return true;
  }

  // get the wizard
  protected JvmWizard getWizard() {
    // Safe only while the parent wizard is a JvmWizard, which the constructor enforces.
    return (JvmWizard) getParentWizard();
  }

  /**
   * Wrap a field together with a button. Make the button appear at the east of the resulting
   * panel and resize to the height of the field.
   * @param field the field
   * @param button the button
   * @return the resulting wrapper panel
   */
  protected JPanel wrapFieldWithButton(JTextField field, JButton button) {
    JPanel panel = new JPanel(new BorderLayout());
    Dimension bd = button.getPreferredSize();
    // Only the height is taken from the field; the button keeps its preferred width.
    bd.height = field.getPreferredSize().height;
    button.setPreferredSize(bd);
    panel.add(field, BorderLayout.CENTER);
    panel.add(button, BorderLayout.EAST);
    return panel;
  }

}
