/*
 * Configures the shared path list editor for class paths: only JAR files are offered, several
 * files can be selected at once, and a popup menu can add either a directory or JAR files.
 */
package com.zendeno.frontend.dialogs;

import com.install4j.runtime.filechooser.FileSystemChooserType;
import com.install4j.runtime.filechooser.MultiFileFilter;

import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPopupMenu;

public class ClassPathChooser extends PathListDialogBase {

    private static final String[] JAR_EXTENSIONS = {"jar"};

    public ClassPathChooser(JDialog owner) {
        super(owner);
    }

    public ClassPathChooser(JDialog owner, List<String> paths) {
        super(owner, paths);
    }

    @Override
    protected MultiFileFilter createFileFilter() {
        return new MultiFileFilter(JAR_EXTENSIONS, "JAR files");
    }

    @Override
    protected String getItemNoun(boolean plural) {
        return plural?"JAR files":"JAR file";
    }

    @Override
    public String getAddLabel() {
        return "Add a directory or JAR files";
    }

    @Override
    protected FileSystemChooserType getChooserType() {
        // Files is the default chooser type. Directories can only be picked through the popup's
        // Add directory item, which passes its own type and title.
        return FileSystemChooserType.FILES;
    }

    @Override
    protected String getPathKind() {
        return "class path";
    }

    @Override
    protected boolean isMultiSelect() {
        return true;
    }

    @Override
    protected void addMenuItems(JPopupMenu popup) {
        super.addMenuItems(popup);
        // Both items are appended after the entries added by super.addMenuItems, so the inherited
        // menu entries stay first.
        popup.add("Add directory").addActionListener(event -> addFiles(FileSystemChooserType.DIRECTORIES, "Choose a directory"));
        popup.add("Add JAR files").addActionListener(event -> addFiles());
    }
}
