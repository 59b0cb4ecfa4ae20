/*
 * Path list dialog for class path entries. The file chooser accepts both files and directories,
 * and its filter keeps only directories, jar files and zip files. SourcePathChooser extends this
 * class and reuses both the filter and the selection mode.
 */
package com.zendeno.frontend.settings;

import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class ClassPathChooser extends PathChooserDialog {

    public ClassPathChooser(JDialog parent) {
        super(parent);
    }

    public ClassPathChooser(JDialog parent, List initialList) {
        super(parent, initialList);
    }

    @Override
    protected FileFilter getFileFilter() {
        return new DirectoryAndArchiveFilter(this);
    }

    @Override
    public String getAddLabel() {
        return "Add a directory, jar file or zip file";
    }

    @Override
    protected int getFileSelectionMode() {
        return JFileChooser.FILES_AND_DIRECTORIES;
    }

    @Override
    protected String getTypeName() {
        return "class path";
    }
}
