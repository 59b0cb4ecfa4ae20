/*
 * Configures the path list editor for a class path. Its chooser picks files filtered to the jar
 * extension, with multi-select on, and its popup menu gains entries for adding a directory or jar
 * files. The remaining overrides supply jar wording for the titles, descriptions, add action and
 * delete alert.
 */
package com.zendeno.frontend.settings;

import com.install4j.runtime.filechooser.FileSystemChooserType;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.frontend.FrontendMessages;

import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPopupMenu;

public class JarPathEditor extends PathListEditor {
    private static final String[] jarExtensions = {"jar"};

    public JarPathEditor(JDialog dialog) {
        super(dialog);
    }
    
    public JarPathEditor(JDialog dialog, List<String> paths) {
        super(dialog, paths);
    }

    @Override
    protected MultiFileFilter createFileFilter() {
        return new MultiFileFilter(jarExtensions, FrontendMessages.getMessage("file.type.jar.files"));
    }

    @Override
    protected String getSingleTitle() {
        return FrontendMessages.getMessage("choose.jar.file.title");
    }

    @Override
    protected String getMultiTitle() {
        return FrontendMessages.getMessage("choose.jar.files.title");
    }

    @Override
    protected String getEditDescription() {
        return FrontendMessages.getMessage("edit.jar.file.description");
    }

    @Override
    protected String getAddActionName() {
        return FrontendMessages.getMessage("add.jar.file.action");
    }

    @Override
    protected String getDeleteAlert(int numDelete) {
        return FrontendMessages.getMessage("delete.jar.files.alert", numDelete);
    }

    @Override
    public String getAddDescription() {
        return FrontendMessages.getMessage("add.directory.or.jar.file.description");
    }

    @Override
    protected FileSystemChooserType getChooserType() {
        return FileSystemChooserType.FILES;
    }

    @Override
    protected String getPathLabel() {
        return "class path";
    }

    @Override
    protected boolean isMultiSelect() {
        return true;
    }

    @Override
    protected void addMenuItems(JPopupMenu menu) {
        super.addMenuItems(menu);
        // The directory entry reuses addPaths with a directory chooser and the directory title, so
        // directories can sit on the class path beside jar files; the jar entry goes through
        // chooseFiles.
        menu.add(FrontendMessages.getMessage("add.directory.action")).addActionListener(e -> addPaths(FileSystemChooserType.DIRECTORIES, FrontendMessages.getMessage("choose.directory.title")));
        menu.add(FrontendMessages.getMessage("add.jar.files.action")).addActionListener(e -> chooseFiles());
    }
}
