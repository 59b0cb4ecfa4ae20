// Stand-in for the installer runtime's com.install4j.runtime.filechooser.DirectoryChooser (not the real product): only the members this project calls.
package com.install4j.runtime.filechooser;

import com.install4j.api.Util;

import javax.swing.JFileChooser;
import java.io.File;
import java.util.List;

/**
 * Chooses one directory.
 */
public class DirectoryChooser extends AbstractFileSystemChooser<DirectoryChooser> {

    private boolean allowFilesOnMac;

    private DirectoryChooser() {
    }

    public static DirectoryChooser create() {
        return new DirectoryChooser();
    }

    /**
     * Whether files can be chosen too on macOS, where bundles such as a JDK's directory look like
     * files.
     */
    public DirectoryChooser allowFilesOnMac(boolean allowFilesOnMac) {
        this.allowFilesOnMac = allowFilesOnMac;
        return this;
    }

    @Override
    void configure(JFileChooser chooser) {
        chooser.setFileSelectionMode(allowFilesOnMac && Util.isMacOS()
                ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
    }

    /**
     * The directory chosen by the last {@link #select()}, or null.
     */
    public File getSelectedDirectory() {
        List<File> selection = getSelection();
        return selection.isEmpty() ? null : selection.get(0);
    }
}
