/*
 * Builds a list of files or directories from three sources: a file chooser opened on activation,
 * path text pasted from the system clipboard, or path strings set directly. Chooser picks go
 * through addFile, which applies the subclass hooks for existence, normalization and canonical
 * form and skips duplicates. Pasted paths are canonicalized, checked against the selection mode
 * and deduplicated inline. The last directory added through addFile is shared by every instance
 * and seeds each newly created chooser.
 */
package com.welneria.framework.gui.list.selection;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.AppFileChooser;
import com.welneria.framework.gui.quicksearch.HighlightRenderer;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.event.ListSelectionEvent;
import javax.swing.filechooser.FileFilter;

public abstract class FileListView extends JListView {

    private static final Icon copyIcon = IconLoader.loadIcon("copy_16.png");
    static final Icon errorIcon = IconLoader.loadIcon("document_error_16.png");

    /**
     * Shared by every instance; addFile sets it to each added file's parent, and getFileChooser
     * reads it only when creating a chooser.
     */
    private static File lastDirectory;
    protected static File getLastDirectory() {
        return lastDirectory;
    }

    protected FileListView(Component owner) {
        super(owner);
    }

    protected FileListView(Component owner, List paths) {
        super(owner);
        setFilePaths(paths);
    }

    /**
     * Path strings become File objects without any existence check, and setItems replaces the
     * whole list; a non-String element fails the cast.
     */
    public void setFilePaths(List paths) {
        List files = new ArrayList(paths.size());
        for (String path : (List<String>)paths) {
            files.add(new File(path));
        }
        setItems(files);
    }

    public List getFilePaths() {
        List items = getItemsView();
        List strings = new ArrayList(items.size());
        for (File file : (List<File>)items) {
            strings.add(file.toString());
        }
        return strings;
    }

    private JFileChooser chooser;
    private JButton pasteButton;

    @Override
    public void valueChanged(ListSelectionEvent e) {
        super.valueChanged(e);
        // Waits for the selection to settle, then reports the file at the lowest selected index,
        // since JList returns selected indices in ascending order.
        if (!e.getValueIsAdjusting()) {
            int[] indices = getSelectedIndices();
            if (indices.length > 0) {
                onFileSelected((File)getItemsView().get(indices[0]));
            }
        }
    }

    protected abstract String getTypeName();

    protected abstract int getFileSelectionMode();

    protected abstract FileFilter getFileFilter();

    /**
     * Returns the default directory to use when opening the file chooser.
     */
    protected abstract File getInitialDirectory();

    protected abstract void onFileSelected(File selected);

    protected boolean isPasteEnabled() {
        return false;
    }

    /**
     * The paste button is created here; addMouseListeners and populateToolbar dereference it, so
     * they must run after this method.
     */
    @Override
    protected void initScrollPane() {
        super.initScrollPane();

        pasteButton = new JButton(copyIcon);
        pasteButton.setToolTipText("Copy " + getItemLabel() + " from clipboard");
        IconLoader.styleToolbarButton(pasteButton);
    }

    protected String getItemLabel() {
        return "path";
    }

    @Override
    protected void addMouseListeners() {
        super.addMouseListeners();
        pasteButton.addActionListener(new PasteButtonListener(this));
    }

    @Override
    public void onActivate() {
        FileFilter preferred = getFileFilter();
        JFileChooser chooser = getFileChooser();

        if (preferred == null) {
            // fall back to the accept-all filter
            preferred = chooser.getAcceptAllFileFilter();
            chooser.setFileFilter(null);
        }
        chooser.resetChoosableFileFilters();
        chooser.addChoosableFileFilter(preferred);
        chooser.setFileFilter(preferred);

        // prefer the initial directory, then the first item
        File defaultDir = getInitialDirectory();
        // When the first item is a file rather than a directory, JFileChooser uses its parent; a
        // null value puts the chooser at the user's default directory.
        if (defaultDir == null && getItemCount() > 0) {
            defaultDir = (File)getItemsView().get(0);
        }
        chooser.setCurrentDirectory(defaultDir);
        chooser.setSelectedFile(new File(""));

        chooser.setDialogTitle("Choose a " + getItemLabel(false));
        int mode = getFileSelectionMode();
        chooser.setFileSelectionMode(mode);
        chooser.setMultiSelectionEnabled(true);
        chooser.setDialogType(JFileChooser.OPEN_DIALOG);
        // On approval the callback receives the chooser's current directory, and every picked file
        // is then offered to addFile, which may reject it.
        if (chooser.showDialog(getTarget(), "Choose") == JFileChooser.APPROVE_OPTION) {
            onFileSelected(chooser.getCurrentDirectory());
            File[] files = chooser.getSelectedFiles();
            for (File file : files) {
                addFile(file);
            }
        }
    }

    /**
     * Missing files are rejected by testing the normalized path, and the canonicalized form is
     * stored. Duplicates are found with File.equals on path text, so with the default hooks "a/b"
     * and "./a/b" are both kept.
     */
    protected void addFile(File file) {
        if (requiresExistingFile()) {
            if (!normalizeFile(file).exists()) {
                return;
            }
        }

        file = canonicalizeFile(file);

        List items = getItemsView();
        // don't add duplicates
        if (!items.contains(file)) {
            addItem(file);
            // Only a successful addition moves the shared last directory and the selection.
            lastDirectory = file.getParentFile();
            selectLastItem();
        }
    }

    /**
     * Hook used for the existence test here and by the cell renderer before its icon lookup.
     */
    protected File normalizeFile(File file) {
        return file;
    }

    protected boolean requiresExistingFile() {
        return true;
    }

    protected File canonicalizeFile(File file) {
        return file;
    }

    /**
     * Created lazily once per view, so a later change to the last directory does not move an
     * existing chooser.
     */
    protected JFileChooser getFileChooser() {
        if (chooser == null) {
            chooser = new AppFileChooser(lastDirectory);
        }
        return chooser;
    }

    @Override
    protected HighlightRenderer createRenderer() {
        return new FileCellRenderer(this);
    }

    /**
     * Splits clipboard text on the platform path separator and line breaks; where that separator
     * is ':' the text "a:/tmp/b" yields "a", resolved against the base directory, and "/tmp/b".
     * Returns true only when at least one new path was added.
     */
    protected boolean pasteFromClipboard() {
        Toolkit tk = Toolkit.getDefaultToolkit();
        Clipboard clipboard = tk.getSystemClipboard();
        Transferable contents = clipboard.getContents(null);

        String data;
        try {
            data = (String)contents.getTransferData(DataFlavor.stringFlavor);
        } catch (Exception ex) {
            return false;
        }
        StringTokenizer st = new StringTokenizer(data, File.pathSeparator + "\n\r");
        int initialCount = 0;
        File dir = null;
        int mode = getFileSelectionMode();

        while (st.hasMoreTokens()) {
            String path = st.nextToken();

            File file = new File(path);
            if (!file.isAbsolute()) {
                // The base directory is looked up at most once per paste, and only if a relative
                // path appears.
                if (dir == null) {
                    dir = getBaseDirectory();
                }
                file = new File(dir, path);
            }

            try {
                // ensures that relative and symbolic paths are converted to
                // absolute paths
                file = file.getCanonicalFile();
            } catch (IOException ex) {
                continue;
            }

            boolean fileExists = file.exists();
            // FILES_AND_DIRECTORIES sets both flags, so neither type check below rejects anything.
            boolean acceptsDirectories = mode != JFileChooser.FILES_ONLY;
            boolean acceptsFiles = mode != JFileChooser.DIRECTORIES_ONLY;

            if (!fileExists) {
                continue;
            } else if (acceptsDirectories && !acceptsFiles && !file.isDirectory()) {
                continue;
            } else if (acceptsFiles && !acceptsDirectories && file.isDirectory()) {
                continue;
            } else if (getItemsView().contains(file)) {
                continue;
            }
            initialCount++;
            addItem(file);
        }
        if (initialCount > 0) {
            selectLastItem();
        }
        return initialCount > 0;
    }

    /**
     * Returns the directory to use for resolving relative paths in the clipboard.  This method is not called
     * if all paths specified in the clipboard are absolute.
     */
    protected File getBaseDirectory() {
        try {
            return new File(".").getCanonicalFile();
        } catch (IOException ex) {
            return new File(".");
        }
    }

    @Override
    protected void populateToolbar(ButtonBarBuilder builder) {
        super.populateToolbar(builder);
        builder.addButton(pasteButton, ButtonBarBuilder.PRIORITY_HIGH);
    }

    protected JButton getPasteButton() {
        return pasteButton;
    }
}
