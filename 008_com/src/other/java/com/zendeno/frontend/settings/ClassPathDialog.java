/*
 * Path-list dialog for class path entries that offers directories plus jar and zip archives in a
 * chooser selecting both files and directories.
 */
package com.zendeno.frontend.settings;

import java.io.File;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class ClassPathDialog extends AbstractPathDialog {

	public ClassPathDialog(JDialog parent) {
		super(parent);
	}

	public ClassPathDialog(JDialog parent, List<String> fileNames) {
		super(parent, fileNames);
	}
	
	@Override
	protected FileFilter getFileFilter() {
		return new ArchiveFileFilter(); 
	}

	@Override
	protected String getHint() {
		return "Add a directory, jar file or zip file";
	}

	/**
	 * @return	{@link javax.swing.JFileChooser#FILES_AND_DIRECTORIES} for selection
	 * 			of both files and directories
	 */
	@Override
	protected int getSelectionMode() {
		return JFileChooser.FILES_AND_DIRECTORIES;
	}


	@Override
	protected String getKindName() {
		return "class path";
	}
	
	/**
	 * Matches on the suffix of the lowercased absolute path, so "LIB.JAR" passes; directories
	 * always pass, which also keeps them browsable in the chooser.
	 */
	private class ArchiveFileFilter extends javax.swing.filechooser.FileFilter {
		@Override
		public boolean accept(File f) {
			String fileName = f.getAbsolutePath().toLowerCase();
			return f.isDirectory() || fileName.endsWith(".jar") || fileName.endsWith(".zip");
		}

		@Override
		public String getDescription() {
			return "Directories, jar and zip files";
		}
	}
}
