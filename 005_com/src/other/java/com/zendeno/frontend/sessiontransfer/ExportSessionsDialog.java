/*
 * Session selection dialog that writes the checked sessions to an XML file. The user enters or
 * browses to an output path. applySize then normalizes the path, asks before overwriting a file,
 * and lets the base dialog check the selection. It exports through the global ConfigManager and
 * reports either success or the error message. The browse button opens a directory chooser at the
 * last-used directory and stores the chosen directory's parent back in the global settings.
 */
package com.zendeno.frontend.sessiontransfer;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.ConfirmChoice3;
import com.welneria.framework.gui.Messages2;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.jidesoft.hints.FileIntelliHints;
import com.jidesoft.swing.SelectAllUtils;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings.store.DirectorySettings;

import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ExportSessionsDialog extends SessionSelectDialog
{
	/**
	 * Appended when the entered path is an existing directory.
	 */
	private static final String DEFAULT_EXPORT_FILE_NAME = "zendeno_config.xml";

	private JTextField outputPathField;
	private JButton browseButton;

	public ExportSessionsDialog(BaseFrame owner)
	{
		super(owner);
	}

	@Override
	protected ConfigManager getCredentials()
	{
		// Exports always list the sessions of the global ConfigManager instance.
		return ConfigManager.getInstance();
	}

	@Override
	protected String getEmptySelectionMessage()
	{
		return FrontendMessages.getMessage("no.session.selected.export.message");
	}

	@Override
	protected String createTitle()
	{
		return FrontendMessages.getMessage("select.sessions.for.export.title");
	}

	@Override
	protected void createButtons()
	{
		super.createButtons();

		outputPathField = new JTextField();
		// Text in the path field is selected on focus, and file-path completion hints are offered
		// while typing.
		SelectAllUtils.install(outputPathField);
		new FileIntelliHints(outputPathField);
		browseButton = ButtonFactory.createSquareButton();
	}

	@Override
	protected void addListeners()
	{
		super.addListeners();
		// Opens the directory chooser and copies the chosen directory into the path field.
		browseButton.addActionListener(evt -> refreshSessionList());
	}

	@Override
	protected JComponent getScaledSavedBounds()
	{
		// Adds a path row below the base session list; "split" keeps label, field and button in
		// one cell.
		JComponent panel = super.getScaledSavedBounds();

		panel.add(new JLabel(FrontendMessages.getMessage("export.to.label")), "split");
		panel.add(outputPathField, "growx");
		panel.add(browseButton);

		return panel;
	}

	@Override
	protected void applySize()
	{
		String filePath = outputPathField.getText().trim();
		// An empty or blank path focuses the field, shows a warning and returns before any
		// selection check.
		if (filePath.length() == 0)
		{
			outputPathField.requestFocus();
			DialogUtil.showMessage(this, FrontendMessages.getMessage("enter.output.location.alert"), null, 2);
			return;
		}

		// a new path without extension gets ".xml", an existing directory gets the default file name
		if (!new File(filePath).exists() && filePath.indexOf('.') < 0)
			filePath += ".xml";
		else if (new File(filePath).isDirectory())
			filePath = new File(filePath, DEFAULT_EXPORT_FILE_NAME).getPath();
		// Worked example for the comment above: a missing "out" becomes "out.xml", and an existing
		// directory "exports" becomes "exports/zendeno_config.xml". A dot anywhere in the path
		// counts, so a missing "v1.2/out" stays unchanged.
		File outputFile = new File(filePath);
		// Only an existing non-directory file prompts; answering NO returns without exporting.
		if (outputFile.exists() && !outputFile.isDirectory())
		{
			if (DialogUtil.showEnumDialog(this, Messages2.getString("confirm.overwrite.alert"), Messages2.getString("confirm.overwrite.message", filePath), ConfirmChoice3.YES, ConfirmChoice3.NO, 3) == ConfirmChoice3.NO)
				return;
		}

		// Base validation runs only after the path checks, so a missing path is reported before an
		// empty selection.
		super.applySize();

		// still visible means the selection was rejected
		if (isVisible())
			return;

		final List<SessionConfig2> sessions = getSelectedSessions();
		ConfigManager credentials = ConfigManager.getInstance();
		// Any exception from the export is caught and reported with the final path and its
		// message.
		try
		{
			credentials.exportSessionsToFile(sessions, outputFile);
			DialogUtil.showMessage(getOwnerFrame(), FrontendMessages.getMessage("export.successful.alert"), FrontendMessages.getMessage("export.successful.message", sessions.size(), filePath), 1);
		}
		catch (Exception e1)
		{
			DialogUtil.showMessage(getOwnerFrame(), FrontendMessages.getMessage("export.failed.alert"),
					FrontendMessages.buildText("export.failed.message", "Could not save to {0,comment:file path}.\n\nReason: {1,comment:error message}").format(filePath, e1.getMessage()), 0);
		}
	}

	private void refreshSessionList()
	{
		ConfigManager manager = ConfigManager.getInstance();
		DirectorySettings settings = manager.getGlobalSettings().getDirectorySettings();
		File directory = new File(settings.getLastDirectory());
		// The chooser starts in the last directory stored in the global directory settings.
		DirectoryChooser directoryChooser = DirectoryChooser.create().parent(this).currentDirectory(directory).title(FrontendMessages.getMessage("choose.output.directory.title"));
		if (directoryChooser.select())
		{
			File selectedDirectory = directoryChooser.getSelectedDirectory();
			// The parent of the chosen directory is stored, so picking "/a/b" makes the next
			// browse start in "/a"; the save runs asynchronously.
			settings.setLastDirectory(selectedDirectory.getParent());
			manager.saveAsync();
			outputPathField.setText(selectedDirectory.getPath());
		}
	}
}
