package com.welneria.framework.classbrowser;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Provides access to the classes in a WAR file.  Includes classes
 * under WEB-INF/classes.  Also includes the contents of jar files
 * under WEB-INF/lib after extracting them to disk and passing them to {@code
 * JarClassSource}, which then does the processing.
 */
public class WarLocation extends ZipArchive implements ZipEntryVisitor {

    /**
     * The archive's own WEB-INF/classes form the first source; a nested jar under WEB-INF/lib is
     * added as it is extracted. Nothing is added if the path cannot be resolved.
     */
    @Override
    public void setPath(String path) {
        super.setPath(path);
        File f = getFile();
        if (f != null) {
            JarClassSource s = new JarClassSource();
            s.setPath(path);
            s.setRootPrefix("WEB-INF/classes/");
            addSource(s);
            visitEntries(f, this);
        }
    }

    @Override
    public void visit(ZipEntry je, ZipFile jar) throws IOException {
        if (je.isDirectory())
            return;
        String name = je.getName();

        if (!name.startsWith("WEB-INF/lib/"))
            return;

        // A failed extraction skips that jar and leaves the other entries unaffected.
        File f = extractToTempFile(jar.getInputStream(je));
        if (f != null) {
            JarClassSource s = new JarClassSource();
            s.setPath(f.getPath());
            addSource(s);
        }
    }
}
