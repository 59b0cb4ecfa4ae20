/*
 * Abstract wizard page for picking one file or directory: in the GUI through a text field with a
 * browse button, in console mode through a prompt that repeats. Subclasses supply the texts, the
 * file filter and the not-found message, and may change the chooser type, acceptFile, prepare and
 * finish. An optional FileValidator can replace or reject a picked file. The GUI lets Next through
 * only when the entered path exists. The static lastDirectory is shared by all instances, so each
 * chooser opens where the previous pick was made.
 */
package com.zendeno.frontend.integration.wizard;

import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.Messages;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.install4j.runtime.filechooser.AbstractFileSystemChooser;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.FileSystemChooserType;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.jidesoft.hints.FileIntelliHints;
import com.jidesoft.swing.SelectAllUtils;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.agent.wizard.ConfigFileUtil;
import com.zendeno.frontend.agent.wizard.IntegrationWizard;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public abstract class FileChooserPage extends ConfigFileUtil {
	private JTextField pathField;
	private JButton browseButton;
	private FileValidator validator;

	public static final String FILE_FIELD_NAME = "file";

	/**
	 * Static, so it is shared by every instance of every subclass in the JVM; it stays null until
	 * the first browse.
	 */
	private static File lastDirectory = null;

	public FileChooserPage(IntegrationWizard wizard, String className) {
		super(wizard, className);
	}

	/**
	 * Returns the file to use, which may differ from the input, or null to reject it; the console
	 * argument is null when the call comes from the GUI browse dialog.
	 */
	public interface FileValidator {
		File validateFile(File f, Console c);
	}

	public void setValidator(FileValidator validator) {
		this.validator = validator;
	}

	/**
	 * An empty field gives new File(""), whose exists() is false, so pressing Next with an empty
	 * field shows the not-found message.
	 */
	public File getSelectedFile() {
		return new File(pathField.getText().trim());
	}

	public void clearPath() {
		pathField.setText("");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		// Browse opens the chooser, Next goes on only when the path exists, and every other event
		// is left to the superclass.
		if (source == browseButton) {
			browse();
		} else if (source == nextButton) {
			if (getSelectedFile().exists()) {
				super.actionPerformed(e);
			} else {
				Dialogs.showMessage(getWizard(), getNotFoundMessage(), null, 0);
				pathField.requestFocus();
			}
		} else {
			super.actionPerformed(e);
		}
	}

	protected abstract String getLabel();

	protected abstract String getPrimaryTitle();

	protected abstract String getAlternativeTitle();

	protected abstract String getPrompt();

	protected abstract String getNotFoundMessage();

	protected abstract boolean isPrimaryTitle();

	protected abstract MultiFileFilter getFileFilter();

	protected FileSystemChooserType getChooserType() {
		return FileSystemChooserType.FILES;
	}

	/**
	 * Default accepts everything. In the browse dialog a false result drops the pick without
	 * changing the field.
	 */
	protected boolean acceptFile(File file, Console console) {
		return true;
	}

	@Override
	protected void createComponents() {
		super.createComponents();
		pathField = new JTextField("");
		pathField.setName(FILE_FIELD_NAME);
		SelectAllUtils.install(pathField);
		new FileIntelliHints(pathField);
		browseButton = ButtonFactory.createSquareButton();
		// Gives the square browse button the text field's preferred height, so both line up in the
		// split cell.
		Dimension s = browseButton.getPreferredSize();
		s.height = pathField.getPreferredSize().height;
		browseButton.setPreferredSize(s);
	}

	@Override
	protected void addListeners() {
		super.addListeners();
		browseButton.addActionListener(this);
	}

	@Override
	public JPanel buildPanel() {
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para"));

		panel.add(new MessageLabel(getLabel()), "growx");
		panel.add(pathField, "growx, split");
		panel.add(browseButton, "gapleft 0, wrap");

		return panel;
	}

	private void browse() {
		// The start directory is chosen only once. If the field is empty in screencast mode, the
		// canonical working directory is used; otherwise the raw field text is used. If
		// getCanonicalFile fails, the trace is printed and lastDirectory stays null.
		if (lastDirectory == null) {
			if (pathField.getText().trim().length() == 0 && FrontendApplication.isScreencast()) {
				try {
					lastDirectory = new File(".").getCanonicalFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} else {
				lastDirectory = new File(pathField.getText());
			}
		}

		final AbstractFileSystemChooser fch;
		if (getChooserType() == FileSystemChooserType.DIRECTORIES) {
			fch = DirectoryChooser.create();
		} else {
			fch = FileChooser.create().addFileFilter(getFileFilter());
		}
		// Hidden files are shown, and the approve button uses the shared "choose" text.
		fch.parent(getWizard()).currentDirectory(lastDirectory)
				.approveButtonText(Messages.getString("choose.action")).fileHidingEnabled(false);
		if (isPrimaryTitle()) {
			fch.title(getPrimaryTitle());
		} else {
			fch.title(getAlternativeTitle());
		}
		if (fch.select()) {
			// Only the first selected file is used.
			File file = (File) fch.iterator().next();
			if (!acceptFile(file, null)) {
				return;
			}
			// The directory is remembered before the validator runs, so the next browse starts
			// here even if the validator rejects the file. A picked directory is kept as it is;
			// for a file its parent is used.
			lastDirectory = file.isDirectory() ? file : file.getParentFile();
			if (validator != null) {
				file = validator.validateFile(file, null);
			}
			// A null result from the validator leaves the field unchanged.
			if (file != null) {
				pathField.setText(file.toString());
			}
		}
	}

	@Override
	public boolean runConsole(Console console) throws UserCanceledException {
		// Keeps asking until a non-null file is obtained. Empty input asks again, a null result
		// from the validator asks again, and a path that does not exist prints the not-found
		// message and asks again.
		prepare(console);
		File selectedFile = null;
		do {
			console.println();
			String s = console.askString(getPrompt(), null);
			if (s.length() > 0) {
				selectedFile = new File(s);
				if (acceptFile(selectedFile, console)) {
					if (validator != null) {
						selectedFile = validator.validateFile(selectedFile, console);
					}
					if (selectedFile != null) {
						// The existence check comes after validation, so it is the validator's
						// replacement file that must exist.
						if (!selectedFile.exists()) {
							console.println(getNotFoundMessage());
							selectedFile = null;
						} else {
							pathField.setText(selectedFile.toString());
						}
					}
				}
			}
		} while (selectedFile == null);
		return finish(console);
	}

	/**
	 * Hooks that run around the console loop; finish's result becomes the return value of
	 * runConsole.
	 */
	protected void prepare(Console console) {}

	protected boolean finish(Console console) throws UserCanceledException {
		return true;
	}
}
