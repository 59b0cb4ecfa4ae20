package com.welneria.framework.classbrowser;

import com.welneria.framework.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Utility base class for classes reading zip format (zip, jar, war, ear, etc.)
 * archives.
 */
public class ZipArchive extends CompositeClassSource {
    /**
     * Suffix given to temp copies of nested archives; closeSource deletes any jar source whose
     * path ends with it.
     */
    private static final String EXTRACTED_SUFFIX = "extracted";

    /** File system path to the archive. */
    private String path;
    /** File corresponding to {@link #path}. */
    private File file;

    /**
     * Returns the file system path to the archive.  The file must be a zip (jar, ear,
     * war) file in ZIP format.
     */
    public String getPath() {
        return path;
    }

    /** @see #getPath() */
    public void setPath(String path) {
        // A path that cannot be canonicalised leaves file null, and visitEntries then does
        // nothing.
        this.path = path;
        this.file = new File(path);
        try {
            this.file = file.getCanonicalFile();
        } catch (IOException e) {
            this.file = null;
        }
    }

    @Override
    protected void closeSource(ClassSource s) {
        // Temp files made by extractToTempFile are deleted only after the source is closed, so the
        // jar is no longer read.
        super.closeSource(s);
        if (s instanceof JarClassSource) {
            JarClassSource jcs = (JarClassSource) s;
            if (jcs.getPath().endsWith(EXTRACTED_SUFFIX))
                jcs.getFile().delete();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Only archives of the same concrete class compare equal, and equality uses the path
        // exactly as given, not the canonical file.
        if (o.getClass() != getClass())
            return false;
        return path.equals(((ZipArchive) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    /** Valid if the path is correct. */
    protected File getFile() {
        return file;
    }

    /**
     * Copies a zip entry's stream to a new temporary file.  Used,
     * for example, to put .jar files found under WEB-INF/lib to disk for
     * the processing.  Returns null if the copy failed.
     *
     * The returned file is deleted when its source is closed.
     */
    protected File extractToTempFile(InputStream in) {
        try {
            File f = File.createTempFile("classpath", EXTRACTED_SUFFIX);
            FileUtils.copyToFile(in, f);
            return f;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Visits every entry of the archive; a null file does nothing. A read failure ends the visit
     * silently, and entries already visited stay processed.
     */
    protected void visitEntries(File jaree, ZipEntryVisitor visitor) {
        if (jaree == null)
            return;
        ZipFile zf = null;
        try {
            zf = new ZipFile(jaree);
            for (Enumeration zipSet = zf.entries(); zipSet.hasMoreElements();)
                visitor.visit((ZipEntry) zipSet.nextElement(), zf);
        } catch (IOException e) {
            // ignore
        } finally {
            if (zf != null)
                try { zf.close(); } catch (IOException e) { e.printStackTrace(); }
        }
    }
}
