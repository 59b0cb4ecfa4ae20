/*
 * Writes a gzip-compressed tar archive. The constructor stacks a tar stream on a gzip stream over
 * the target file. addEntry builds each tar header from the file, renames it to the given path,
 * takes its permission bits from the supplied EntryModeProvider and streams the content through
 * copyFile. close must be called to finish the archive.
 */
package com.welneria.framework.io.archive;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class TarGzArchiveWriter extends ArchiveWriter {
    private TarArchiveOutputStream tar;
    private GZIPOutputStream gzip;
    private EntryModeProvider modeProvider;

    public TarGzArchiveWriter(File target, EntryModeProvider prov) throws IOException {
        modeProvider = prov;
        gzip = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(target)));
        tar = new TarArchiveOutputStream(gzip);
        // GNU long-name mode stores entry paths longer than the plain tar name field instead of
        // rejecting them.
        tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
    }

    @Override
    public void addEntry(File f, String path) throws IOException {
        TarArchiveEntry entry = new TarArchiveEntry(f);
        entry.setName(path);
        entry.setUserName("");
        // The mode comes from the archive path, not from the file on disk, so the caller's
        // provider fully decides permissions.
        entry.setMode(modeProvider.modeFor(path, f.isDirectory()));

        tar.putArchiveEntry(entry);
        copyFile(f, tar);
        tar.closeArchiveEntry();
    }

    @Override
    public void close() throws IOException {
        // Closing the tar stream first writes its end-of-archive records through gzip, and only
        // then is the compressed stream finished.
        tar.close();
        gzip.close();
    }

    /**
     * Gives the tar mode bits for an entry from its archive path and whether it is a directory.
     */
    public interface EntryModeProvider {
        public int modeFor(String path, boolean directory);
    }
}
