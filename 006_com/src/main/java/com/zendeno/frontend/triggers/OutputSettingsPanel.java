/*
 * Lets the user choose where trigger messages go: standard output, standard error, or a file. The
 * radio group decides whether the file name field and browse button are usable, and both controls
 * report to the single actionPerformed listener. onReset copies the session's print-message
 * settings into the controls, and computeEnabled checks the input and writes it back. The last
 * browsed directory is held in a static field, so every instance of this panel shares it.
 */
package com.zendeno.frontend.triggers;

import com.welneria.framework.gui.AppFileChooser;
import com.welneria.framework.gui.FileDialogs;
import com.welneria.framework.gui.RadioButtonGroup;
import com.jidesoft.hints.FileIntelliHints;
import com.jidesoft.swing.SelectAllUtils;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.settings.AbstractOptionPanel;
import com.zendeno.trigger.OutputTarget;
import com.zendeno.trigger.PrintMessageSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class OutputSettingsPanel extends AbstractOptionPanel implements ActionListener {

  private static final String SETTINGS_HELP_KEY="zendeno.sessions.triggers.settings";

  /**
   * Static, so a directory picked in one panel becomes the starting directory for the next chooser
   * opened from any instance; stays null until the first approved choice.
   */
  private static File lastDirectory=null;

  private RadioButtonGroup modeGroup;
  private JTextField fileField;
  private JButton browseButton;

  public OutputSettingsPanel(TriggerSettingsPanel page) {
    super(page);

    createComponents();
    buildLayout();
    addListeners();
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // One listener serves both the browse button and every radio button in the group; events from
    // any other source are ignored.
    Object source=e.getSource();
    if (source==browseButton) {
      chooseOutputFile();
    }
    else if (modeGroup.containsButton(source)) {
      updateFileFieldState();
    }
  }

  private void updateFileFieldState() {
    // The file field and browse button are enabled only while FILE is selected, so a stale path
    // stays visible but cannot be edited in the other modes.
    boolean enabled=modeGroup.isSelected(OutputTarget.FILE);
    fileField.setEnabled(enabled);
    browseButton.setEnabled(enabled);
  }

  private void createComponents() {
    modeGroup=new RadioButtonGroup(OutputTarget.values());
    fileField=new JTextField();
    SelectAllUtils.install(fileField);
    new FileIntelliHints(fileField);
    browseButton=FileDialogs.createBrowseButton();
  }

  private void buildLayout() {
    setLayout(new MigLayout("fillx, insets 0"));
    add(createOutputPanel(), "growx");
    FrontendUtil.enableHelp(this,SETTINGS_HELP_KEY);
  }

  private JPanel createOutputPanel() {
    // Four rows with zero gaps between them, one for each radio button and one for the file row.
    JPanel res=new JPanel(new MigLayout("fillx","[fill]","[]0[]0[]0[]"));
    res.setBorder(BorderFactory.createTitledBorder("Message Output Settings"));
    res.add(modeGroup.getButton(OutputTarget.STDOUT),"wrap");
    res.add(modeGroup.getButton(OutputTarget.STDERR),"wrap");
    res.add(modeGroup.getButton(OutputTarget.FILE),"wrap");
    // split 2 puts the field and browse button on the same row, and gapleft indents the field by
    // radioButtonWidth.
    res.add(fileField,"growx, split 2, gapleft "+radioButtonWidth);
    res.add(browseButton);
    return res;
  }

  private void addListeners() {
    browseButton.addActionListener(this);
    modeGroup.addActionListener(this);
  }

  @Override
  protected boolean computeEnabled() {
    PrintMessageSettings settings=getSettingsPage().getSession2().getTriggers();

    // Trimmed before both the empty check and the save, so "  " counts as empty and surrounding
    // spaces are never stored.
    String fileName=fileField.getText().trim();

    // Only FILE mode needs a name; on an empty name the method warns, focuses the field and
    // returns false before touching the settings, so nothing is written.
    if (modeGroup.getSelected()==OutputTarget.FILE) {
      if (fileName.length()==0) {
        register();
        FrontendUtil.showMessage(getParentWindow(),"Please enter a file name.",JOptionPane.WARNING_MESSAGE);
        fileField.requestFocus();
        return false;
      }
    }
    // Each change check runs before its setter, so it compares the new value with the
    // still-unchanged stored one.
    checkEnumChanged(modeGroup.getSelected(),settings.getLogTarget());
    settings.setLogTarget((OutputTarget)modeGroup.getSelected());
    checkObjectChanged(fileName,settings.getLogFile());
    // The file name is stored even when STDOUT or STDERR is selected, which keeps a previously
    // entered path for later.
    settings.setLogFile(fileName);

    return true;
  }

  @Override
  protected void onReset() {
    super.onReset();
    PrintMessageSettings settings=getSettingsPage().getSession2().getTriggers();
    modeGroup.setSelected(settings.getLogTarget());
    fileField.setText(settings.getLogFile());
    // Needed after setSelected so the field's enabled state matches the loaded mode.
    updateFileFieldState();
  }

  private void chooseOutputFile() {
    JFileChooser chooser=new AppFileChooser(lastDirectory);
    chooser.setDialogTitle("Choose output file");
    if (chooser.showSaveDialog(getParentWindow())==JFileChooser.APPROVE_OPTION) {
      // Remembered only when the dialog is approved; a cancel keeps the previous directory.
      lastDirectory=chooser.getCurrentDirectory();
      fileField.setText(chooser.getSelectedFile().getPath());
    }
  }

}
