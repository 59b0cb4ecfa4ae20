/*
 * Shows three check boxes that mirror the session configuration's attach-not-profiled,
 * attach-profiled and attach-busy flags, above an info text with a wizard hyperlink.
 * createComponents builds the boxes, so it has to run before loadSettings, saveSettings or
 * validateInput, which all dereference them. Validation requires at least one box to be ticked.
 * Saving copies the three states back into the configuration and returns true.
 */
package com.zendeno.frontend.session;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HyperlinkText;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;

import net.miginfocom.swing.MigLayout;

public class LocalAttachPanel extends SessionSettingsPanel {
  private JCheckBox notProfiledBox;
  private JCheckBox profiledBox;
  private JCheckBox busyBox;

  public LocalAttachPanel(SessionView owner) {
    super(owner);
  }

  @Override
  public void loadSettings(SessionConfig configuration) {
    // The base class loads its own settings first, then each box takes the value of its matching
    // flag.
    super.loadSettings(configuration);

    notProfiledBox.setSelected(configuration.isAttachNotProfiled());
    profiledBox.setSelected(configuration.isAttachProfiled());
    busyBox.setSelected(configuration.isAttachBusy());
  }

  @Override
  public boolean saveSettings(SessionConfig configuration, boolean showAllErrors) {
    // Writes the three box states back unconditionally and returns true, because the at-least-one
    // rule is checked in validateInput instead.
    configuration.setAttachNotProfiled(notProfiledBox.isSelected());
    configuration.setAttachProfiled(profiledBox.isSelected());
    configuration.setAttachBusy(busyBox.isSelected());

    return true;
  }

  @Override
  protected void createComponents() {
    super.createComponents();

    notProfiledBox = new JCheckBox(FrontendMessages.getMessage("attach.jvm.not.profiled"));
    profiledBox = new JCheckBox(FrontendMessages.getMessage("attach.jvm.profiled"));
    busyBox = new JCheckBox(FrontendMessages.getMessage("attach.jvm.busy"));
  }

  @Override
  public boolean validateInput() {
    // Rejects the one state in which all three boxes are cleared; invalidData receives the message
    // and the first box as the related component.
    if (!notProfiledBox.isSelected() && !profiledBox.isSelected() && !busyBox.isSelected()) {
      invalidData(FrontendMessages.getMessage("select.type.of.jvms.alert"), notProfiledBox);
      return false;
    }
    return true;
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();

    SwingLafUtils.setTitledBorder(this, FrontendMessages.getMessage("local.attach.title"));
    // One growing column, a wrap after every component, and unrelated-size gaps above and below
    // the single row.
    setLayout(new MigLayout("insets 0, wrap", "[grow]", "unrel[]unrel"));

    // The message's {0} link target is formatted to "wizard", the same href the remote panel's
    // info text uses, and withHyperlinks attaches the link handling to the text.
    add(withHyperlinks(new HyperlinkText(FrontendMessages.buildHtml("local.attach.info",
        "When you start this session, a list of locally started JVMs is shown." +
        "<p>Note that it is more efficient to run an <a href=\"{0}\">integration wizard</a>. " +
          "It will modify the start script so that the profiling agent is loaded at startup.</p>")
        .format("wizard"))), "growx");
  }
}
