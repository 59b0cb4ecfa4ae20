/*
 * Edits the local attach session settings. Three check boxes choose which kinds of locally running
 * JVMs are listed when the session starts: not profiled, profiled, and busy. loadSettings copies
 * the three flags from the SessionConfig into the boxes, and saveSettings copies them back.
 * validateInput rejects the state where all three boxes are cleared. The boxes are created in
 * createComponents, so loading and saving depend on that having run first.
 */
package com.zendeno.frontend.session2;

import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.settings.SessionConfig;

import javax.swing.JCheckBox;

import net.miginfocom.swing.MigLayout;

public class LocalAttachPanel extends SessionTypeEditor {
  private JCheckBox notProfiledBox, profiledBox, busyBox;

  public LocalAttachPanel(SessionEditor parent) {
    super(parent);
  }

  @Override
  public void loadSettings(SessionConfig sessionConf) {
    super.loadSettings(sessionConf);

    notProfiledBox.setSelected(sessionConf.isShowUnprofiledJvms());
    profiledBox.setSelected(sessionConf.isShowProfiledJvms());
    busyBox.setSelected(sessionConf.isShowBusyJvms());
  }

  @Override
  public boolean saveSettings(SessionConfig sessionConf, boolean finalSave) {
    sessionConf.setShowUnprofiledJvms(notProfiledBox.isSelected());
    sessionConf.setShowProfiledJvms(profiledBox.isSelected());
    sessionConf.setShowBusyJvms(busyBox.isSelected());

    return true;
  }

  @Override
  protected void createComponents() {
    super.createComponents();

    notProfiledBox=new JCheckBox("Not profiled");
    profiledBox=new JCheckBox("Profiled");
    busyBox=new JCheckBox("Busy and cannot be attached to");
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();

    SwingLafUtils.setTitledBorder(this, "Local Attach");

    // Wrap puts each added component on its own row, and unrel adds unrelated-size gaps above and
    // below the single row.
    setLayout(new MigLayout("insets 0, wrap", "[grow]", "unrel[]unrel"));
    HtmlTextPane infoLabel=new HtmlTextPane("When you start this session, a list of locally started JVMs is shown.<br><br>"+
        "Note that it is more efficient to run an <a href=\"wizard\">integration wizard</a>. It will modify the start script so that the profiling agent is loaded at startup.");
    // The pane is passed through configureWizardLink, and the component that call returns is what
    // gets added.
    add(configureWizardLink(infoLabel),"growx");
  }

  @Override
  public boolean validateInput() {
    // At least one box must be ticked; otherwise the selection dialog would list no JVMs. The
    // error is anchored at the first box.
    if (!notProfiledBox.isSelected() && !profiledBox.isSelected() && !busyBox.isSelected()){
      showError("Please select at least one type of JVMs to show in the selection dialog.",notProfiledBox);
      return false;
    }
    return true;
  }
}
