/*
 * Dialog for editing the list of configured JDKs in a table. Each time it is shown, the table is
 * reloaded from the manager's store. OK writes the table back only when all cell edits commit,
 * while cancel drops the edits and leaves the store as it was. A pending name set before showing
 * makes the dialog ask, on activation, whether to configure a JDK under that name, and if so drive
 * the table's add flow.
 */
package com.welneria.jdk.config;

import com.welneria.bundle.Messages;
import com.welneria.bundle.jdk.model.Jdk;
import com.welneria.bundle.jdk.model.JdkManager;
import com.welneria.framework.ApplicationContext;
import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.DialogButtons;
import com.welneria.framework.gui.HintLabel;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The dialog in which a list of available JDKs is maintained.
 */
public class JdkDialog<C extends Jdk> extends BaseDialog {

//  ---------------------------------------------------------------------------------------
  
  private static final int DIALOG_WIDTH = 700;

  private static final int DIALOG_HEIGHT = 400;

//  ---------------------------------------------------------------------------------------
  
  private String pendingName;

  private JdkManager<C> jdkManager;

  private String description;

  /**
   * Created in createComponents; setVisible, doOk and doCancel rely on it.
   */
  private JdkTable<C> jdkTable;

  private String hint;

//  ---------------------------------------------------------------------------------------

  /**
   * @param hint an optional hint shown next to the label of the JDK list.
   */
  public JdkDialog(Window owner, JdkManager<C> jdkManager, String description, String hint) {
    super(owner);
    this.hint = hint;
    init(jdkManager, description);
  }

//  ---------------------------------------------------------------------------------------

  private void init(JdkManager<C> jdkManager, String description) {
    this.jdkManager = jdkManager;
    this.description = description;
    setupDialog();
  }
  
  /**
   * Read at the next window activation; null means no prompt.
   */
  public void setPendingName(String pendingName) {
    this.pendingName = pendingName;
  }

//  ---------------------------------------------------------------------------------------

  @Override
  protected String getDescription() {
    return description;
  }

  @Override
  protected String getDialogTitle() {
    return Messages.get("configure.jdks.title");
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    jdkTable = new JdkTable<C>(this, jdkManager);
  }

  @Override
  protected JComponent createContentPanel() {
    // One growing column: the label and the optional hint share the first row through split, and
    // the table fills the growing second row.
    JPanel edit = new JPanel(new MigLayout("wrap", "[grow]", "[][grow]"));
    edit.add(new JLabel(Messages.get("available.jdks.label")), "split 2");
    if(hint != null) {
      edit.add(new HintLabel(hint));
    }
    edit.add(jdkTable, "newline, grow");
    return edit;
  }
  
  @Override
  protected void addListeners() {
    super.addListeners();
    // promptToConfigure returns at once unless a pending name is set, so hooking every activation
    // is harmless.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowActivated(WindowEvent e) {
        promptToConfigure();
      }
    });
  }

  private void promptToConfigure() {
    if(pendingName == null) {
      return;
    }
    // Cleared before prompting so that a later activation of this window, such as after the
    // prompts and chooser below close, does not ask again.
    String nameToPrompt = pendingName;
    pendingName = null;
    DialogButtons response = (DialogButtons)ApplicationContext.getInstance().showOptionDialog(this, 
        Messages.get("configure.jdk.alert"), Messages.getPattern("configure.jdk.message", 
            "No JDK is is configured for the name\n\n{0}\n\nWould you like to configure this JDK?")
            .format(nameToPrompt), 
            DialogButtons.YES, DialogButtons.NO, 3);
    if(response == DialogButtons.YES) {
      // addJdk returns null when the chooser is canceled or the directory holds no JVM, and the
      // user is asked again until a JDK is added or they decline. The new JDK takes the prompted
      // name, so it then matches the drop down's unconfigured entry.
      while(jdkTable.addJdk(nameToPrompt) == null) {
        response = (DialogButtons)ApplicationContext.getInstance().showOptionDialog(this, 
            Messages.get("configuring.jdk.failed.alert"), Messages.getPattern("configuring.jdk.failed.message", 
                "The selection was not successful. No JDK is is configured for the name\n\n{0}\n\nWould you like to try to configure this JDK again?")
                .format(nameToPrompt), 
                DialogButtons.YES, DialogButtons.NO, 3);
        if(response != DialogButtons.YES) {
          return;
        }
      }
    }
  }

// ---------------------------------------------------------------------------------------

  @Override
  protected int getPreferredWidth() {
    return DIALOG_WIDTH;
  }

  @Override
  protected int getPreferredHeight() {
    return DIALOG_HEIGHT;
  }

//  ---------------------------------------------------------------------------------------

  @Override
  public void setVisible(boolean b) {
    if(b) {
      // Reloaded on every show, so edits abandoned by an earlier cancel do not reappear.
      jdkTable.setJdks(jdkManager.getStore().getJdks());
    }
    super.setVisible(b);
  }

  @Override
  protected void doOk() {
    // If an edit fails to commit, the dialog stays open and the store is unchanged.
    if(jdkTable.commitEdits()) {
      jdkManager.getStore().setJdks(jdkTable.getJdks());
      super.doOk();
    }
  }

  @Override
  protected void doCancel() {
    // Pending cell edits are dropped; the store is never written on cancel.
    jdkTable.cancelEdits();
    super.doCancel();
  }

}
