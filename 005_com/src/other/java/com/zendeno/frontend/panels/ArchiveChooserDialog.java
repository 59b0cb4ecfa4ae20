/*
 * Offers a file list chooser restricted to jar and zip files. Its resolveFile cuts a path that
 * points inside an archive back to the archive file.
 */
package com.zendeno.frontend.panels;

import com.zendeno.frontend.FrontendMessages;

import com.install4j.runtime.filechooser.MultiFileFilter;

import java.io.File;
import java.util.List;

import javax.swing.JDialog;

public class ArchiveChooserDialog extends JarFileChooserPanel {

    /**
     * Passed to the file filter together with the localized description.
     */
    private static final String[] archiveExtensions = { "jar", "zip" };

    public ArchiveChooserDialog(JDialog jDialog) {
        super(jDialog);
    }

    public ArchiveChooserDialog(JDialog jDialog, List<String> list) {
        super(jDialog, list);
    }

    @Override
    protected MultiFileFilter createFileFilter() {
        return new MultiFileFilter(archiveExtensions, FrontendMessages.getMessage("file.type.jar.and.zip.files"));
    }

    @Override
    protected String getPathLabel() {
        return "source path";
    }

    @Override
    protected File resolveFile(File file) {
        file = super.resolveFile(file);
        String separator = file.getPath();
        // Cut a path pointing into an archive ("x.jar!/...") back to the archive itself
        int i = separator.toLowerCase().indexOf(".jar!");
        if (i < 0)
            i = separator.toLowerCase().indexOf(".zip!");
        // A match at index 0 is left unchanged because no archive name precedes it.
        if (i > 0)
            file = new File(separator.substring(0, i + 4));
        return file;
    }
}
