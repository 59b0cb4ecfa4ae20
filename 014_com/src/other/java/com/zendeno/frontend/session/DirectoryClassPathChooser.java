/*
 * A path chooser for directories only, which fills a native library path list and labels entries
 * in the singular or plural.
 */
package com.zendeno.frontend.session;

import com.install4j.runtime.filechooser.FileSystemChooserType;
import com.install4j.runtime.filechooser.MultiFileFilter;

import java.util.List;

import javax.swing.JDialog;

public class DirectoryClassPathChooser extends PathChooserBase {

    public DirectoryClassPathChooser(JDialog owner) {
        super(owner);
    }

    public DirectoryClassPathChooser(JDialog owner, List<String> entries) {
        super(owner, entries);
    }

    @Override
    protected MultiFileFilter createFileFilter() {
        // Returns no file filter; the chooser type below limits selection to directories.
        return null;
    }

    @Override
    public String getEntryLabel(boolean plural) {
        return plural ? "directories" : "directory";
    }

    @Override
    protected FileSystemChooserType getChooserType() {
        return FileSystemChooserType.DIRECTORIES;
    }

    @Override
    protected String getTargetName() {
        return "native library path";
    }

}
