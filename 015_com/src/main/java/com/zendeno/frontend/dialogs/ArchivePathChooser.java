/*
 * Restricts the class path chooser to JAR and ZIP archives. After the base class has converted a
 * chosen path, any path that points inside an archive is trimmed back to the archive file.
 */
package com.zendeno.frontend.dialogs;

import com.install4j.runtime.filechooser.MultiFileFilter;

import java.io.File;
import java.util.List;

import javax.swing.JDialog;

public class ArchivePathChooser extends ClassPathChooser {

    private static final String[] ARCHIVE_EXTENSIONS = {"jar", "zip"};

    public ArchivePathChooser(JDialog owner) {
        super(owner);
    }

    public ArchivePathChooser(JDialog owner, List<String> paths) {
        super(owner, paths);
    }

    @Override
    protected MultiFileFilter createFileFilter() {
        return new MultiFileFilter(ARCHIVE_EXTENSIONS, "JAR and ZIP files");
    }

    @Override
    protected String getPathKind() {
        return "source path";
    }

    @Override
    protected File toClassPathEntry(File file) {
        // The search ignores case, but the cut keeps the original case: "lib/App.JAR!/x/Y.class"
        // finds ".jar!" at index 7 and keeps the first 11 characters, "lib/App.JAR". The 4 is the
        // length of ".jar" or ".zip".
        file = super.toClassPathEntry(file);
        String str = file.getPath();
        String lStr = str.toLowerCase();
        // cut entries inside an archive back to the archive itself
        int pos = lStr.indexOf(".jar!");
        if (pos<0)
            pos = lStr.indexOf(".zip!");
        if (pos>0)
            return new File(str.substring(0,pos+4));
        return file;
    }
}
