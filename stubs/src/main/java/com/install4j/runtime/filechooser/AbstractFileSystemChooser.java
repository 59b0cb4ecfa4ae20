// Stand-in for the installer runtime's com.install4j.runtime.filechooser.AbstractFileSystemChooser (not the real product): only the members this project calls.
package com.install4j.runtime.filechooser;

import javax.swing.JFileChooser;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Common part of the file and directory choosers: configured step by step, then shown with
 * {@link #select()}; iterating over the chooser gives the selected entries. The choosers are
 * Swing file choosers.
 *
 * @param <T> the chooser type, returned by the configuring methods
 */
public abstract class AbstractFileSystemChooser<T extends AbstractFileSystemChooser<T>> implements Iterable<File> {

    private Component parent;
    private String title;
    private File currentDirectory;
    private File defaultSelectedFile;
    private String approveButtonText;
    private boolean fileHidingEnabled = true;
    private List<File> selectedFiles = Collections.emptyList();

    AbstractFileSystemChooser() {
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T parent(Component parent) {
        this.parent = parent;
        return self();
    }

    public T title(String title) {
        this.title = title;
        return self();
    }

    public T currentDirectory(File currentDirectory) {
        this.currentDirectory = currentDirectory;
        return self();
    }

    public T defaultSelectedFile(File defaultSelectedFile) {
        this.defaultSelectedFile = defaultSelectedFile;
        return self();
    }

    public T approveButtonText(String approveButtonText) {
        this.approveButtonText = approveButtonText;
        return self();
    }

    public T fileHidingEnabled(boolean fileHidingEnabled) {
        this.fileHidingEnabled = fileHidingEnabled;
        return self();
    }

    /**
     * Sets up the Swing file chooser for the kind of entries chosen.
     */
    abstract void configure(JFileChooser chooser);

    /**
     * Whether the chooser saves to a file rather than opening entries.
     */
    boolean isSaveMode() {
        return false;
    }

    /**
     * Adjusts the chosen entries after the user approved them.
     */
    List<File> accepted(JFileChooser chooser, List<File> files) {
        return files;
    }

    /**
     * Shows the chooser; returns whether the user approved a selection. With no display there is
     * nothing to show, and nothing is selected.
     */
    public boolean select() {
        selectedFiles = Collections.emptyList();
        if (GraphicsEnvironment.isHeadless()) {
            return false;
        }
        JFileChooser chooser = new JFileChooser(currentDirectory);
        if (title != null) {
            chooser.setDialogTitle(title);
        }
        chooser.setFileHidingEnabled(fileHidingEnabled);
        configure(chooser);
        if (defaultSelectedFile != null) {
            chooser.setSelectedFile(defaultSelectedFile);
        }
        int result;
        if (approveButtonText != null) {
            chooser.setApproveButtonText(approveButtonText);
            result = chooser.showDialog(parent, approveButtonText);
        } else if (isSaveMode()) {
            result = chooser.showSaveDialog(parent);
        } else {
            result = chooser.showOpenDialog(parent);
        }
        if (result != JFileChooser.APPROVE_OPTION) {
            return false;
        }
        List<File> files = new ArrayList<>();
        if (chooser.isMultiSelectionEnabled() && chooser.getSelectedFiles().length > 0) {
            Collections.addAll(files, chooser.getSelectedFiles());
        } else if (chooser.getSelectedFile() != null) {
            files.add(chooser.getSelectedFile());
        }
        selectedFiles = accepted(chooser, files);
        return !selectedFiles.isEmpty();
    }

    List<File> getSelection() {
        return selectedFiles;
    }

    @Override
    public Iterator<File> iterator() {
        return Collections.unmodifiableList(selectedFiles).iterator();
    }
}
