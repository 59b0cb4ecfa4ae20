/*
 * Path list dialog for native library path entries, which are directories only: the chooser runs
 * in directories-only mode and no file filter is returned.
 */
package com.zendeno.frontend.settings;

import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class NativeLibraryPathChooser extends PathChooserDialog {

    public NativeLibraryPathChooser(JDialog parent) {
        super(parent);
    }

    public NativeLibraryPathChooser(JDialog parent, List initialList) {
        super(parent, initialList);
    }

    @Override
    protected FileFilter getFileFilter() {
        return null;
    }

    /**
     * Returns directories when the plural form is asked for, otherwise directory.
     */
    @Override
    public String getItemLabel(boolean plural) {
        return plural ? "directories" : "directory";
    }

    @Override
    protected int getFileSelectionMode() {
        return JFileChooser.DIRECTORIES_ONLY;
    }

    @Override
    protected String getTypeName() {
        return "native library path";
    }
}
