/*
 * Lets the user pick how the config file is synchronized, using the MANUAL, COPY and COMMAND modes
 * shown. The directory field and the command field are each enabled only for their own mode.
 * loadSettings and saveSettings move the choice between the controls and a Session, and
 * validateInput checks the active mode's input before saving. saveState and restoreState keep a
 * snapshot of the controls so a cancelled dialog can roll them back. A resize listener lays out
 * the wrapping hint label again when the panel is resized.
 */
package com.zendeno.frontend.sessionsettings;

import com.welneria.framework.gui.AppFileChooser;
import com.welneria.framework.gui.FileDialogs;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.a.option.SyncMode;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.session.Session;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * this panel provides a choice between the modes of synchronizing the config file with a target
 * location.
 */
public class ConfigSyncOptionsPanel extends JPanel implements ActionListener {

	/**
	 * This field is static, so the last browsed directory is shared by every instance of this
	 * panel; it is seeded from the text field only on the first browse.
	 */
	private static File 			lastDirectory=null;
	private JTextField 			targetDirField;
	private JButton 			browseButton;
	private JTextField 			commandField;
	private RadioButtonGroup 	syncModeSelectors;
	/**
	 * Package-private so ConfigSyncResizeListener can invalidate it on resize.
	 */
	WrappingTextLabel 			hintLabel;
	/**
	 * Snapshot taken by saveState and put back by restoreState.
	 */
	private ButtonModel 		savedSelection;
	private String 				savedDirectory;
	private String 				savedCommand;

	
	public ConfigSyncOptionsPanel() {
		createComponents();
		layoutComponents();
		addListeners();
	}
	

	public void loadSettings(Session config) {
		syncModeSelectors.setSelectedValue(config.getConfigSyncMode());
		targetDirField.setText(config.getConfigSyncCopyTarget());
		commandField.setText(config.getConfigSyncCommand());
		updateEnabledState();
	}


	public void saveSettings(Session config) {
		// Only the active mode's field is written; the other mode's stored value is left as it was
		// in the session.
		if (isCopyMode()) {
			config.setConfigSyncCopyTarget(getTargetDirectory().getPath());
		} else if (isCommandMode()) {
			config.setConfigSyncCommand(getCommand());
		}
		config.setConfigSyncMode((SyncMode) syncModeSelectors.getSelectedValue());
	}
	

	/**
	 * true if the copy mode has been selected
	 */
	public boolean isCopyMode() {
		return syncModeSelectors.isSelected(SyncMode.COPY);
	}

	
	/**
	 * the target directory used in the copy mode
	 */
	public File getTargetDirectory() {
		return new File(targetDirField.getText().trim());
	}


	/**
	 * true if the custom command has been selected
	 */
	public boolean isCommandMode() {
		return syncModeSelectors.isSelected(SyncMode.COMMAND);
	}


	/**
	 * the custom command used in the command mode
	 */
	public String getCommand() {
		return commandField.getText().trim();
	}
	
	
	public boolean validateInput() {
		if (isCopyMode() &&
			(targetDirField.getText().trim().length()==0 || !getTargetDirectory().exists())) {
			FrontendUtil.showMessage(getParent(), "Please select a valid target directory.", JOptionPane.ERROR_MESSAGE);
			targetDirField.requestFocus();
			return false;
		} else if (isCommandMode() && commandField.getText().trim().length()==0) {
			FrontendUtil.showMessage(getParent(), 
							"Please enter a command for the config file synchronization.", 
							JOptionPane.ERROR_MESSAGE);
			commandField.requestFocus();
			return false;
		}
		
		return true;
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		Object source=e.getSource();
		if (syncModeSelectors.containsSource(source)) {
			updateEnabledState();
		} else if (source==browseButton) {
			chooseDirectory();
		}
	}
	

	private JPanel createDirectoryRow() {
		JPanel dirPanel=new JPanel(new BorderLayout());
		dirPanel.add(targetDirField, BorderLayout.CENTER);
		dirPanel.add(browseButton, BorderLayout.EAST);
		return dirPanel;
	}
	

	private void appendColon(JRadioButton button) {
		button.setText(button.getText()+":");
	}


	private void createComponents() {
		targetDirField=new JTextField();
		browseButton=FileDialogs.createBrowseButton();
		Dimension size=browseButton.getPreferredSize();
		// Gives the browse button the text field's height so the two line up in the directory row.
		size.height=targetDirField.getPreferredSize().height;
		browseButton.setPreferredSize(size);

		commandField=new JTextField();
		syncModeSelectors=new RadioButtonGroup(SyncMode.values());
		// Only the two buttons followed by an input field get a colon.
		appendColon(syncModeSelectors.getButton(SyncMode.COPY));
		appendColon(syncModeSelectors.getButton(SyncMode.COMMAND));
		
		hintLabel=new WrappingTextLabel();
		hintLabel.setText("You can use the variable $CONFIG to reference the local config file.");
		
		// This runs before listeners are added, so the initial enabled state follows whatever
		// selection the new group starts with.
		updateEnabledState();
	}
	
	
	private void layoutComponents() {
		// Column 0 holds the radio buttons and column 1 the stretching inputs; the zero gap keeps
		// the hint label tight under the command field.
		setLayout(new MigLayout("insets 0", "[][grow, fill]", "[][][]0[]"));
		add(syncModeSelectors.getButton(SyncMode.MANUAL), "wrap");
		add(syncModeSelectors.getButton(SyncMode.COPY));
		add(createDirectoryRow(), "wrap");
		add(syncModeSelectors.getButton(SyncMode.COMMAND));
		add(commandField, "wrap");
		// skip leaves column 0 empty, so the hint sits under the command field.
		add(hintLabel, "skip");
	}


	private void addListeners() {
		syncModeSelectors.addActionListener(this);
		browseButton.addActionListener(this);
		addComponentListener(new ConfigSyncResizeListener(this));
	}


	private void chooseDirectory() {
		// After the first approved choice, lastDirectory is the chooser's current directory, so
		// later browses open there rather than at the field's text.
		if (lastDirectory==null) lastDirectory=new File(targetDirField.getText());
		JFileChooser chooser=new AppFileChooser(lastDirectory);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle("Locate target directory");
		int result=chooser.showOpenDialog((Window) SwingUtilities.getAncestorOfClass(Window.class, this));
		if (result==JFileChooser.APPROVE_OPTION) {
			lastDirectory=chooser.getCurrentDirectory();
			File selectedFile=chooser.getSelectedFile();
			targetDirField.setText(selectedFile.toString());
		}
	}


	private void updateEnabledState() {
		targetDirField.setEnabled(isCopyMode());
		browseButton.setEnabled(isCopyMode());
		commandField.setEnabled(isCommandMode());
		hintLabel.setEnabled(isCommandMode());
	}

	
	// save state to restore if settings dialog is cancelled
	public void saveState() {
		savedSelection=syncModeSelectors.getSelection();
		savedDirectory=targetDirField.getText();
		savedCommand=commandField.getText();
	}


	public void restoreState() {
		// updateEnabledState follows because the fields' enabled state must match the restored
		// selection.
		syncModeSelectors.setSelected(savedSelection, true);
		targetDirField.setText(savedDirectory);
		commandField.setText(savedCommand);
		updateEnabledState();
	}
}
