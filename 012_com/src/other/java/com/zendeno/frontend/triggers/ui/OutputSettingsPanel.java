/*
 * Output tab of the trigger settings dialog: it sends trigger messages to standard output,
 * standard error or a file, and holds the file path. onCreated copies the session's
 * SessionTriggerSettings into the radio group and the text field, and isInputValid checks the
 * input and writes both values back. Radio button and browse actions arrive at actionPerformed,
 * which keeps the file controls enabled only while the file target is selected.
 */
package com.zendeno.frontend.triggers.ui;

import com.zendeno.frontend.FrontendUtil;
import com.app.ui.ButtonUtils;
import com.app.ui.EnumRadioGroup;
import com.app.common.ui.FileChooser;
import com.zendeno.frontend.classpath.SettingsEditorBase;
import com.zendeno.frontend.triggers.OutputTarget;
import com.zendeno.frontend.triggers.SessionTriggerSettings;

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

@SuppressWarnings("serial")
public class OutputSettingsPanel extends SettingsEditorBase implements ActionListener {

   private static final String SETTINGS_KEY = "zendeno.sessions.triggers.settings";

   /**
    * Static, so the last folder chosen in the browse dialog is shared by every instance for the
    * life of the JVM. It stays null until the first approved choice.
    */
   private static File lastDirectory = null;

   private EnumRadioGroup<OutputTarget> modeSelector;
   private JTextField fileField;
   private JButton browseButton;


   public OutputSettingsPanel(TriggerSettingsPage parent) {
      super(parent);

      initComponents();

      buildLayout();
      registerListeners();
   }


   // #################################################################################################
   // Event handling

   public void actionPerformed(ActionEvent e) {
      Object src = e.getSource();

      if (src == browseButton) {
         chooseOutputFile();
      } else if (modeSelector.containsButton(src)) {
         updateEnabledState();
      }
   }


   // #################################################################################################
   // Methods

   private void updateEnabledState() {
      boolean enabled = modeSelector.isKeySelected(OutputTarget.FILE);

      fileField.setEnabled(enabled);
      browseButton.setEnabled(enabled);
   }


   // #################################################################################################
   // Initializing

   private void initComponents() {
      modeSelector = new EnumRadioGroup<>(OutputTarget.values());

      fileField = new JTextField();
      browseButton = ButtonUtils.createEllipsisButton();
   }


   private void buildLayout() {
      setLayout(new MigLayout("fillx, insets 0"));

      add(createOutputPanel(), "growx");

      FrontendUtil.enableHelp(this, SETTINGS_KEY);
   }


   private JPanel createOutputPanel() {
      // One fill column with zero row gaps, so the three radio buttons and the file row stack
      // tightly.
      JPanel panel = new JPanel(new MigLayout("fillx", "[fill]", "[]0[]0[]0[]"));
      panel.setBorder(BorderFactory.createTitledBorder("Message Output Settings"));

      panel.add(modeSelector.getButton(OutputTarget.STDOUT), "wrap");
      panel.add(modeSelector.getButton(OutputTarget.STDERR), "wrap");
      panel.add(modeSelector.getButton(OutputTarget.FILE), "wrap");
      // split 2 puts the field and the browse button in one cell, indented by radioWidth.
      panel.add(fileField, "growx, split 2, gapleft " + radioWidth);
      panel.add(browseButton, "wrap");

      return panel;
   }


   private void registerListeners() {
      browseButton.addActionListener(this);
      modeSelector.addActionListener(this);
   }


   // #################################################################################################
   // Superclass overrides

   public boolean isInputValid() {
      SessionTriggerSettings triggerSettings = getSettings().getSession().getTriggerSettings();
      String fileName = fileField.getText().trim();

      // A file name is required only for the file target. The text is trimmed, so whitespace alone
      // counts as empty. On failure the page is brought forward, a warning is shown, focus goes to
      // the field, and nothing is written.
      if (modeSelector.getSelectedKey() == OutputTarget.FILE) {
         if (fileName.length() == 0) {
            showPage();
            FrontendUtil.showMessage(getComponent(), "Please enter a file name.", JOptionPane.WARNING_MESSAGE);
            fileField.requestFocus();
            return false;
         }
      }

      // Each value is compared with the stored one before it is overwritten; reversing the two
      // calls would always compare a value with itself.
      checkModified(modeSelector.getSelectedKey(), triggerSettings.getOutputTarget());
      triggerSettings.setOutputTarget(modeSelector.getSelectedKey());

      checkTextModified(fileName, triggerSettings.getOutputFile());
      // The file name is stored even when the target is not a file.
      triggerSettings.setOutputFile(fileName);

      return true;
   }


   @Override
   protected void onCreated() {
      super.onCreated();
      SessionTriggerSettings triggerSettings = getSettings().getSession().getTriggerSettings();

      modeSelector.selectKey(triggerSettings.getOutputTarget());
      fileField.setText(triggerSettings.getOutputFile());

      // Makes the file controls match the target just loaded.
      updateEnabledState();
   }


   // #################################################################################################
   // Private methods

   private void chooseOutputFile() {
      JFileChooser chooser = new FileChooser(lastDirectory);
      chooser.setDialogTitle("Choose output file");

      if (chooser.showSaveDialog(getComponent()) == JFileChooser.APPROVE_OPTION) {
         // The folder is remembered only when the user approves. A canceled chooser keeps the
         // previous folder and the previous field text.
         lastDirectory = chooser.getCurrentDirectory();

         fileField.setText(chooser.getSelectedFile().getPath());
      }
   }

}
