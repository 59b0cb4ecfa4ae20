/*
 * A class path chooser that adds JAR files, several at once, or directories, using a JAR-only
 * filter in the file dialog.
 */
package com.zendeno.frontend.session;

import com.install4j.runtime.filechooser.FileSystemChooserType;
import com.install4j.runtime.filechooser.MultiFileFilter;

import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPopupMenu;

public class JarClassPathChooser extends PathChooserBase {
    private static final String[] JAR_EXTENSIONS = {"jar"};

    public JarClassPathChooser(JDialog owner) {
        super(owner);
    }

    public JarClassPathChooser(JDialog owner, List<String> entries) {
        super(owner, entries);
    }

    @Override
    protected MultiFileFilter createFileFilter() {
        return new MultiFileFilter(JAR_EXTENSIONS, "JAR files");
    }

    @Override
    protected String getEntryLabel(boolean plural) {
        return plural ? "JAR files" : "JAR file";
    }

    @Override
    public String getActionLabel() {
        return "Add a directory or JAR files";
    }

    @Override
    protected FileSystemChooserType getChooserType() {
        // The default chooser picks files; directories can be added only through the extra popup
        // menu entry.
        return FileSystemChooserType.FILES;
    }

    @Override
    protected String getTargetName() {
        return "class path";
    }

    @Override
    protected boolean allowsMultiple() {
        return true;
    }

    @Override
    protected void populatePopupMenu(JPopupMenu menu) {
        super.populatePopupMenu(menu);
        // The inherited popup entries come first, followed by entries that add a directory or JAR
        // files.
        menu.add("Add directory").addActionListener(e -> chooseEntries(FileSystemChooserType.DIRECTORIES, "Choose a directory"));
        menu.add("Add JAR files").addActionListener(e -> chooseFiles());
    }
}
