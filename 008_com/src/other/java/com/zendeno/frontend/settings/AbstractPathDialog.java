/*
 * Path-list dialog that shares one root directory for relative paths across all its instances,
 * asks for confirmation before parsing a path from the clipboard, and lets the user pick the root
 * in a directories-only chooser. In development mode the root defaults to the canonical working
 * directory; otherwise it stays null until set.
 */
package com.zendeno.frontend.settings;

import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.settings.HelpTopic;
import com.welneria.framework.gui.YesNo;
import com.sylanex.ui.widgets.LineStyle;
import com.sylanex.ui.widgets.ListPathDialog;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

public abstract class AbstractPathDialog extends ListPathDialog {
	/**
	 * Static, so a root chosen in one dialog is seen by every dialog of any subclass.
	 */
	private static File rootDirectory = null;
	
	protected AbstractPathDialog(JDialog parent) {
		super(parent);
	}

	protected AbstractPathDialog(JDialog parent, List<String> fileNames) {
		super(parent, fileNames);
	}

	@Override
	protected File getRootDirectory() {
		// Resolves only while still unset; on IOException the field stays null, so the next call
		// tries again.
		if (rootDirectory == null && FrontendApplication.isDevelopment()) {
			try {
				rootDirectory = new File(".").getCanonicalFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return rootDirectory;
	}
	
	@Override
	protected void setRootDirectory(File rootDirectory) {
		AbstractPathDialog.rootDirectory = rootDirectory;
	}
	
	@Override
	protected boolean pasteFromClipboard() {
		boolean result = false;
		if (GuiHelper.selectEnumWithSettings(getDialog(), 
				"Do you want to try to parse a path from the system clipboard?", YesNo.YES, YesNo.NO, 3,
				HelpTopic.PARSE_PATH_WARNING).isYes()) {
			// Declining the prompt returns false without calling the superclass.
			result = super.pasteFromClipboard();
			if (!result)
				GuiHelper.showMessage(getDialog(), 
						"No valid path that is not already contained in the list\n" +
						"could be found on the system clipboard.", 0);
		}
		return result;
	}
	
	@Override
	protected File chooseRootDirectory() {
		JFileChooser selector = new LineStyle(getParentWindow());
		selector.setDialogTitle("Choose a root directory for relative paths");
		selector.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		selector.showOpenDialog(getDialog());
		File selectedFile = selector.getSelectedFile();
		// A cancelled chooser has no selection, so the superclass decides the fallback.
		if (selectedFile == null)
			return super.chooseRootDirectory();
			
		return selectedFile;
	}
}
