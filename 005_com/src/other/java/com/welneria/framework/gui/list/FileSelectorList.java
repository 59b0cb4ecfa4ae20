/*
 * Edits a list of File items that come from install4j file or directory choosers, from path text
 * on the system clipboard, or from path strings. doAdd picks a dialog title from the chooser type
 * and localization; openChooser builds the chooser and passes each chosen file to onFileSelected
 * and addFile; addFile filters, normalizes and de-duplicates before adding. Clipboard paths take a
 * separate route with canonicalization and a chooser-type check. The cell renderer marks entries
 * that do not exist with an error icon.
 */
package com.welneria.framework.gui.list;

import com.welneria.framework.Dialogs;
import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.actions.CopyAction;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.welneria.framework.gui.quicksearch.CellRenderer;
import com.welneria.framework.gui.quicksearch.DefaultCellRenderer;
import com.welneria.framework.listener.ListUtil;
import com.install4j.runtime.filechooser.AbstractFileSystemChooser;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.install4j.runtime.filechooser.FileAccessMode;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.FileSystemChooserType;
import com.install4j.runtime.filechooser.MultiFileFilter;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;

/**
 * Stores a list of Files (may be paths / directories / etc.)
 * 
 */
public abstract class FileSelectorList extends SelectorList<File> {
	private static final Icon ERROR_ICON = CommonIcons.loadCommonIcon("document_error_16.png");
	/**
	 * Shared by every instance; null until addFile sets it to the parent of the last file it
	 * added.
	 */
	private static File lastDirectory;

	/**
	 * Created in createListPanel; addToolbarButtons passes it to the builder, so it must exist by
	 * then.
	 */
	private CopyAction transferSupport;

	protected static File getLastDirectory() {
		return lastDirectory;
	}

	protected FileSelectorList(Component parent) {
		super(parent);
	}

	protected FileSelectorList(Component parent, List<String> paths) {
		super(parent);
		setPaths(paths);
	}

	public void setPaths(List<String> paths) {
		// Paths are wrapped in File with no existence or duplicate checks.
		List<File> files = new ArrayList<File>(paths.size());
		for(String path : paths)
			files.add(new File(path));
		setItems(files);
	}
	
	public List<String> getPaths() {
		List<File> l = getItemList();
		List<String> paths = new ArrayList<String>(l.size());
		// File.toString gives the path as stored, so getPaths returns the strings given to
		// setPaths.
		for(File f : l)
			paths.add(f.toString());
		return paths;
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e) {
		super.valueChanged(e);
		// Only the final event of a selection gesture is handled, and it reports the item at the
		// first selected index.
		if(!e.getValueIsAdjusting()) {
			int[] selectedIndices = getSelectedIndices2(); 
			if(selectedIndices.length > 0) {
				onFileSelected(getItemList().get(selectedIndices[0]));
			}
		}
	}
	
	protected abstract String getDialogTitle();

	protected abstract FileSystemChooserType getChooserType();

	protected abstract MultiFileFilter getFileFilter();
	
	protected abstract File getCurrentDirectory();
	
	protected abstract void onFileSelected(File f);

	protected boolean isSelectionEnabled() {
		return false;
	}

	@Override
	protected void createListPanel() {
		super.createListPanel();
		transferSupport = new CopyAction(this);
	}

	@Override
    public void doAdd() {
		FileSystemChooserType choosertype = this.getChooserType();
		String title = null;
		boolean usingI18n = Dialogs.getInstance().isLocalized();
		if (choosertype == FileSystemChooserType.DIRECTORIES) {
			// Localized titles come from Messages2; otherwise an English title is built from
			// getItemNoun, capitalized only for directories.
			title = (usingI18n) ? getSingleDirTitle() : getDefaultDirTitle();
		} else {
			title = (usingI18n) ? getMultiTitle() : getDefaultFileTitle();
		}

		openChooser(choosertype, title);
    }
	
	protected String getSingleDirTitle() {
		return Messages2.getString("choose.path.title");
	}

	protected String getMultiTitle() {
		return Messages2.getString("choose.paths.title");
	}

	protected String getDefaultDirTitle() {
		return "Choose " + ListUtil.capitalize(getItemNoun(false));
	}

	private String getDefaultFileTitle() {
		return "Choose " + getItemNoun(true);
	}

    protected void openChooser(FileSystemChooserType choosertype, String title) {
    	AbstractFileSystemChooser chooser;
		if (choosertype == FileSystemChooserType.DIRECTORIES) {
			chooser = createDirChooser();
		} else {
			// Files open in OPEN mode with multiple selection and the subclass filter; the
			// directory chooser gets none of these settings.
			chooser = createFileChooser().fileAccessMode(FileAccessMode.OPEN)
				.multiple(true)
				.addFileFilter(getFileFilter());
		}
		
		File initDir = getCurrentDirectory();
		// Without a current directory, the first item becomes the starting point, and it may be a
		// file rather than a directory.
		if(initDir == null && getItemCount() > 0) {
			initDir = getItemList().get(0);
		}
		
		chooser.parent(getOwner()).currentDirectory(initDir)
			.title(title).approveButtonText(Messages2.getString("choose.action"));

		if (chooser.select()) {
			for (Iterator<File> iter = chooser.iterator(); iter.hasNext();) {
				File file = (File) iter.next();

				// onFileSelected receives the entry itself if it is a directory, else its parent.
				File dir = file.isDirectory() ? file : file.getParentFile();
				onFileSelected(dir);
				addFile(file);
			}
		}
	}
    
    protected FileChooser createFileChooser() {
    	return FileChooser.create();
    }
    
    protected DirectoryChooser createDirChooser() {
    	return DirectoryChooser.create();
    }

	protected void addFile(File file) {
		// With acceptsFile() true, the default, the resolved file must exist; returning false
		// skips that check. Duplicates are found after normalizeFile, using File equality.
		if (!acceptsFile() || resolveFile(file).exists()) {
			file = normalizeFile(file);
			if (!getItemList().contains(file)) {
				addItem(file);
				// Updated only when a file is actually added.
				lastDirectory = file.getParentFile();

				this.selectLast();
			}
		}
	}

	protected File resolveFile(File file) {
		return file;
	}

	protected boolean acceptsFile() {
		return true;
	}

	protected File normalizeFile(File f) {
		return f;
	}

	@Override
	protected CellRenderer createCellRenderer() {
		return new FileCellRenderer();
	}

	// Handles global clipboard
	public boolean pasteFromClipboard() {
		int numAdded = 0;
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable t = clipboard.getContents(null);
		
		String s;
		try {
			// Any failure to read text, including non-text content, returns false with no changes.
			s = (String) t.getTransferData(DataFlavor.stringFlavor);
		} catch (Exception e) {
			return false;
		}
		
		// Paths are separated by the path separator or line breaks
		StringTokenizer sTok = new StringTokenizer(s, File.pathSeparator + "\n\r");
		
		// Resolved lazily, on the first relative path only.
		File defaultDir = null;
		FileSystemChooserType choosertype = this.getChooserType();
		// With ':' as path separator, the text "a.txt:/tmp\nb" yields a.txt, /tmp and b; empty
		// tokens are dropped.
		while (sTok.hasMoreTokens()) {
			String filePath = sTok.nextToken();
			File f = new File(filePath);
			if(!f.isAbsolute()) {
				if(defaultDir == null) {
					defaultDir = getDefaultDirectory();
				}
				f = new File(defaultDir, filePath);
			}
			
			try {
				// Canonical form makes "a/../b" and "b" compare equal in the duplicate check;
				// entries that cannot be canonicalized are skipped.
				f = f.getCanonicalFile();
			} catch(IOException e) {
				continue;
			}
			
			// DIRECTORIES rejects non-directories, FILES rejects directories, and other chooser
			// types accept both; this route calls addItem directly, so resolveFile, normalizeFile
			// and lastDirectory are not applied.
			if  (f.exists() && 
					!((choosertype == FileSystemChooserType.DIRECTORIES && !f.isDirectory()) ||
					(choosertype == FileSystemChooserType.FILES && f.isDirectory())) &&
					!getItemList().contains(f)) {
				++numAdded;
				addItem(f);
			}
		}
		
		// The last item is selected only if something was added.
		if (numAdded > 0) {
			this.selectLast();
		}
		
		return (numAdded > 0);
	}

	protected File getDefaultDirectory() {
		try {
			// The canonical working directory, or the plain relative "." if that fails.
			return new File(".").getCanonicalFile(); 
		} catch(IOException e) {
			return new File(".");
		}
	}

	@Override
	protected void addToolbarButtons(ToolBarBuilder builder) {
		super.addToolbarButtons(builder);
		builder.addPlainButton(transferSupport, ToolBarBuilder.PRIORITY_LOW);
	}

	public String getPasteDescription() {
		return Messages2.getString("copy.from.clipboard.description");
	}
	
	private class FileCellRenderer extends DefaultCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			// The background is painted only for selected rows.
			setOpaque(isSelected);

			File f;
			if (value instanceof File) {
				f = (File) value;
			} else {
				// Values that are not File are treated as path strings.
				f = new File((String) value);
			}

			f = resolveFile(f);
			Icon icon = null;
			File cf;
			// A missing file or one that cannot be canonicalized gets the error icon; otherwise
			// directories get a folder icon and other entries a document icon.
			try {
				cf = f.getCanonicalFile();
				if (!cf.exists())
					cf = null;
			} catch (IOException e) {
				cf = null;
			}

			if (cf != null) {
				icon = (cf.isDirectory()) ? CommonIcons.folderClosedIcon : CommonIcons.documentIcon;
			} else {
				icon = ERROR_ICON;
			}
			setIcon(icon);
			return this;
		}
	}
}
