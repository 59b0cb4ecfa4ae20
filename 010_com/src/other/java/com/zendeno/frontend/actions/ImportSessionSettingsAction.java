/*
 * Imports session settings from a file. The user picks the file in a chooser that starts in the
 * remembered import directory, and the file is then checked for existence and loaded as
 * GlobalSettings. The loaded settings go to an import dialog that is created lazily and reused. A
 * missing or unloadable file ends with an error message, and nothing is imported.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.install4j.runtime.filechooser.FileChooser;
import com.zendeno.settings.GlobalSettings;
import com.zendeno.settings.model.DirectorySettings;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.config.transfer.ImportSettingsDialog;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JOptionPane;

@SuppressWarnings("serial")
public class ImportSessionSettingsAction extends ToolbarAction {
	private Frontend frame;

	private ImportSettingsDialog importDialog;

	public ImportSessionSettingsAction(Frontend frame) {
		this.frame = frame;

		setActionName(FrontendMessages.getString("import.session.settings.action"));
		putValue(SHORT_DESCRIPTION, FrontendMessages.getString("import.session.settings.description"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		File settingsFile = chooseSettingsFile();
		// A null file means the chooser was cancelled, so nothing happens.
		if (settingsFile == null) {
			return;
		}

		if (!settingsFile.exists()) {
			Dialogs.showMessage(frame.getWindow(), FrontendMessages.getString("import.failed.alert"),
					FrontendMessages.getString("file.0.does.not.exist", settingsFile), JOptionPane.OK_OPTION);
			return;
		}

		GlobalSettings settings;
		try {
			settings = GlobalSettings.load(settingsFile);
		} catch (Exception ex) {
			Dialogs.showMessage(frame.getWindow(), FrontendMessages.getString("import.failed.alert"),
					FrontendMessages.getString("file.0.not.valid.config.file", settingsFile), JOptionPane.OK_OPTION);
			return;
		}

		if (importDialog == null) {
			importDialog = new ImportSettingsDialog(frame.getWindow());
		}
		// The settings are set on every invocation because the same dialog instance is reused
		// across imports.
		importDialog.setSettings(settings);
		importDialog.setVisible(true);
	}

	private File chooseSettingsFile() {
		GlobalSettings glob = GlobalSettings.getInstance();
		DirectorySettings dirs = glob.getUserSettings().getDirectorySettings();
		File currentDir = new File(dirs.getImportDirectory());

		FileChooser fileChooser = FileChooser.create();
		fileChooser = fileChooser.parent(frame.getWindow()).currentDirectory(currentDir);
		fileChooser = fileChooser.title(FrontendMessages.getString("choose.session.settings.import.title"));
		if (!fileChooser.select()) {
			return null;
		}
		File settingsFile = fileChooser.getSelectedFile();
		// The chosen file's parent directory is saved at once as the next starting directory, even
		// if loading the file fails afterwards.
		dirs.setImportDirectory(settingsFile.getParent());
		glob.save();
		return settingsFile;
	}
}
