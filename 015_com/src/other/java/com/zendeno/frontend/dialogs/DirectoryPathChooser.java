/*
 * Configures the shared path list editor to pick directories only, for the native library path
 * list.
 */
package com.zendeno.frontend.dialogs;

import com.install4j.runtime.filechooser.FileSystemChooserType;
import com.install4j.runtime.filechooser.MultiFileFilter;

import java.util.List;

import javax.swing.JDialog;

public class DirectoryPathChooser extends PathListDialogBase {

    public DirectoryPathChooser(JDialog owner) {
        super(owner);
    }

    public DirectoryPathChooser(JDialog owner, List<String> paths) {
        super(owner, paths);
    }

    @Override
    protected MultiFileFilter createFileFilter() {
        // Returns no filter; the DIRECTORIES chooser type limits the selection instead.
        return null;
    }

    @Override
    public String getItemNoun(boolean plural) {
        return plural?"directories":"directory";
    }

    @Override
    protected FileSystemChooserType getChooserType() {
        return FileSystemChooserType.DIRECTORIES;
    }

    @Override
    protected String getPathKind() {
        return "native library path";
    }
}
