/*
 * Dialog for editing the configured JREs in a JvmListPanel table. The table is created in
 * createButtons and placed by computeSize below a label and explanatory text. Each time the dialog
 * is shown, the table is reloaded from the settings store. initialize writes the table's JVMs back
 * to the store and runs the superclass step, but only when any cell edit in progress could be
 * stopped; cancelAndHide discards a pending edit instead. computeSize and setVisible use the table
 * field, so they rely on createButtons having already run.
 */
package com.zendeno.frontend.jvmlist;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.ComponentGroup;
import com.zendeno.settings.ProfilerConfig;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class JreConfigDialog extends AbstractDialog {

  private static final int DIALOG_WIDTH = 700;
  private static final int DIALOG_HEIGHT = 400;

  private JvmListPanel jreTable;

  public JreConfigDialog(Window parent) {
    super(parent);
    initialize3();
  }

  /**
   * Returns the JRE table panel built in createButtons; it is null before that.
   */
  public JvmListPanel getLayoutConstraints() {
    return jreTable;
  }

  @Override
  protected String getDialogTitle() {
    return "Configure JREs";
  }

  @Override
  protected void createButtons() {
    super.createButtons();
    jreTable = new JvmListPanel((JComponent) getContentPane(), true, true);
  }

  @Override
  protected JComponent computeSize() {
    JPanel result = new JPanel(new MigLayout("wrap", "[grow]", "[][grow]"));
    result.add(new JLabel("Available JREs:"), "split 2");
    result.add(
        new ComponentGroup(
            "All columns in the table are editable. If you delete an existing JRE configuration, " +
            "all sessions which currently use the deleted JVM will remain without an associated " +
            "JVM and will be unusable until you assign them a new one in the application settings." +
            "<p>To change an outdated JRE that is used by multiple sessions, edit the \"" +
            JvmColumn.JVM_HOME.toString() + "\" column instead of adding a new JRE.</p>"
        )
    );
    result.add(jreTable, "grow");
    return result;
  }

  @Override
  protected int getInitialWidth() {
    return DIALOG_WIDTH;
  }

  @Override
  protected int getInitialHeight() {
    return DIALOG_HEIGHT;
  }

  @Override
  public void setVisible(boolean b) {
    if (b) {
      // A fresh list is loaded on every show, so table state left from an earlier cancelled
      // session is replaced.
      jreTable.loadJvms(ProfilerConfig.getInstance().getSettingsStore().getJvms());
    }
    super.setVisible(b);
  }

  @Override
  protected void initialize() {
    // If the current edit cannot be stopped, nothing is saved and super.initialize is not called.
    if (jreTable.stopEditing()) {
      ProfilerConfig.getInstance().getSettingsStore().setJvms(jreTable.getJvms());
      super.initialize();
    }
  }

  @Override
  protected void cancelAndHide() {
    jreTable.cancelEditing();
    super.cancelAndHide();
  }

}
