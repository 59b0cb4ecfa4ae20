/*
 * Writes and later checks a check.dat record in an analysis directory that ties the directory to
 * one heap dump and to the files it held. writeCheckFile stores, in this order, a format version,
 * the byte order, the index header, the enabled flag and key from config, a size-and-checksum
 * signature of the dump read through the supplied SnapshotSource, and a list of the directory's
 * other files with their lengths. validate reads the same fields back in the same order, stops at
 * the first mismatch and records the reason in status, which getStatus returns. The signature
 * reads a small dump completely but a large one only at its head and tail, so big dumps are
 * checked without a full read.
 */
package com.zendeno.core.snapshotcheck;

import com.zendeno.core.analysis.HeapIndexConfig;
import com.zendeno.core.analysis.util.HeapDumpSupplier;
import com.zendeno.core.obfuscation.Deobfuscator;
import com.zendeno.core.config.SnapshotStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.zip.Adler32;

/**
 * A file stored in a snapshot directory that can be used to check if the snapshot directory belongs to the
 * heap dump and contains all expected files.
 */
public class SnapshotCheckFile {
    /**
     * Written first in check.dat; any change to the layout written by writeCheckFile must change
     * this value so older check files are reported as OLD_ZENDENO_VERSION.
     */
    private final static int FORMAT_VERSION = 17;

    /**
     * Random-access byte source that the signature is computed from; validate and writeCheckFile
     * each obtain one and close it when the signature is done.
     */
    public interface SnapshotSource extends Closeable {
        long length();
        void seek(long position) throws IOException;
        void readFully(byte[] buf, int off, int len) throws IOException;
    }

    /**
     * Exposes the bytes from start up to end of a file as a source whose position 0 is file offset
     * start; e.g. start 100 and end 1100 give length 1000, and seek(10) moves to file offset 110.
     */
    public static class FileRangeSource implements SnapshotSource, AutoCloseable {
        private final long start;
        private final long end;
        private RandomAccessFile file;

        public FileRangeSource(File file, long start, long end) throws IOException {
            this.start = start;
            this.end = end;
            this.file = new RandomAccessFile(file, "r");
            // Positions the file at start so that reads made without a prior seek begin at the
            // range's first byte, which the head checksum depends on.
            this.file.seek(start);
        }

        @Override
        public long length() {
            return end-start;
        }

        @Override
        public void seek(long position) throws IOException {
            file.seek(start + position);
        }

        @Override
        public void readFully(byte[] buf, int off, int len) throws IOException {
            // Reads from the current file position, so callers keep their reads within length().
            file.readFully(buf, off, len);
        }

        @Override
        public void close() throws IOException {
            if (file != null) file.close();
        }
    }

    /**
     * Size and Adler-32 checksums of the heap dump. Small dumps are checksummed completely,
     * large ones only at the head and at the tail.
     */
    private static class SnapshotSignature {
        public static final int CHUNK_SIZE = 1024*1024;
        /**
         * Five 1 MiB chunks, 5 MiB in all, are summed at each end of a large dump.
         */
        public static final int TAIL_CHUNKS = 5;

        private long size;
        private long headChecksum;
        private long tailChecksum;

        /**
         * Dumps up to 10 MiB are summed in one pass into headChecksum, and tailChecksum stays 0;
         * larger dumps get separate head and tail sums that never overlap. E.g. for a 30 MiB dump
         * the head covers bytes 0 to 5 MiB, then the source seeks to 25 MiB and the tail covers
         * the last 5 MiB.
         */
        private SnapshotSignature(SnapshotSource source) throws IOException {
            size = source.length();
            byte[] buf = new byte[CHUNK_SIZE];

            if (size <= 10*CHUNK_SIZE) {
                Adler32 checksum = new Adler32();
                // i stays below 10 MiB in this branch, so the int index cannot overflow.
                for (int i = 0; i < size; i += buf.length) {
                    int n = (int) Math.min(buf.length, size-i);
                    source.readFully(buf, 0, n);
                    checksum.update(buf);
                }
                headChecksum = checksum.getValue();
            } else {
                // Relies on the source starting at its first byte, as a new FileRangeSource does.
                headChecksum = checksumChunks(source, buf);
                source.seek(size-TAIL_CHUNKS*CHUNK_SIZE);
                tailChecksum = checksumChunks(source, buf);
            }
        }

        /**
         * Reads the three longs in the same order that write emits them.
         */
        private SnapshotSignature(DataInput input) throws IOException {
            size = input.readLong();
            headChecksum = input.readLong();
            tailChecksum = input.readLong();
        }

        private static long checksumChunks(SnapshotSource source, byte[] buf) throws IOException {
            Adler32 checksum = new Adler32();
            for (int i = 0; i < TAIL_CHUNKS; i++) {
                source.readFully(buf, 0, buf.length);
                checksum.update(buf);
            }
            return checksum.getValue();
        }

        public void write(DataOutput output) throws IOException {
            output.writeLong(size);
            output.writeLong(headChecksum);
            output.writeLong(tailChecksum);
        }

        @Override
        public boolean equals(Object o) {
            // All three fields must match; for small dumps both tail sums are 0, so only size and
            // head sum decide.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SnapshotSignature that = (SnapshotSignature) o;
            if (tailChecksum != that.tailChecksum) return false;
            if (headChecksum != that.headChecksum) return false;
            if (size != that.size) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result = (int) (size ^ (size >>> 32));
            result = 31 * result + (int) (headChecksum ^ (headChecksum >>> 32));
            result = 31 * result + (int) (tailChecksum ^ (tailChecksum >>> 32));
            return result;
        }
    }

    private final HeapIndexConfig header;
    private final Deobfuscator config;
    /**
     * Asked once per validate or writeCheckFile call; the source it returns is closed as soon as
     * the signature is computed.
     */
    private final HeapDumpSupplier<SnapshotSource> snapshotSource;
    /**
     * Reason for the last failed validate; it is reset to null at the start of each call and stays
     * null when the directory is missing or every check passes.
     */
    private SnapshotStatus status;

    public SnapshotCheckFile(Deobfuscator config, HeapIndexConfig header, HeapDumpSupplier<SnapshotSource> snapshotSource) {
        this.config = config;
        this.header = header;
        this.snapshotSource = snapshotSource;
    }

    /**
     * Returns true only if check.dat matches the current format version, byte order, header, key
     * settings, dump signature and file list. The stream has no field markers, so the reads must
     * follow writeCheckFile's write order exactly.
     */
    public boolean validate(File snapshotDirectory) throws IOException {
        // check if dir and file exist
        status = null;
        if (!snapshotDirectory.isDirectory()) return false;
        File checkFile = new File(snapshotDirectory, "check.dat");
        if (!checkFile.isFile()) {
            status = SnapshotStatus.INCOMPLETE;
            return false;
        }

        // read contents to compare with expected values
        DataInputStream is = new DataInputStream(new BufferedInputStream(new FileInputStream(checkFile)));
        try (is) {
            // check format version
            if (is.readInt() != FORMAT_VERSION) {
                status = SnapshotStatus.OLD_ZENDENO_VERSION;
                return false;
            }

            // check endianess
            if (is.readBoolean() != (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN)) {
                status = SnapshotStatus.WRONG_ENDIANESS;
                return false;
            }

            // check header parameters
            if (!HeapIndexConfig.matches(is, header)) return false;

            // check obfuscation key
            boolean obfuscation = is.readBoolean();
            long key = is.readLong();
            if (config.isEnabled() && (!obfuscation || key != config.getKey())) {
                status = SnapshotStatus.DIFFERENT_OBFUSCATION;
                return false;
            }

            // read signature from check file and compare to signature of actual file
            SnapshotSignature signatureFromCheckFile = new SnapshotSignature(is);
            try (SnapshotSource source = snapshotSource.get()) {
                SnapshotSignature signatureFromFile = new SnapshotSignature(source);
                if (!signatureFromCheckFile.equals(signatureFromFile)) {
                    status = SnapshotStatus.WRONG_SNAPSHOT;
                    return false;
                }
            }

            // check if additional files exist
            while (is.readBoolean()) {
                String fileName = is.readUTF();
                long length = is.readLong();
                File additionalFile = new File(snapshotDirectory, fileName);
                if (!additionalFile.isFile() || additionalFile.length() != length) {
                    status = SnapshotStatus.INCOMPLETE;
                    return false;
                }
            }
            return true;
        }
    }

    public SnapshotStatus getStatus() {
        return status;
    }

    /**
     * Overwrites any existing check.dat. A listed file whose length changes after this call makes
     * a later validate report the directory incomplete.
     */
    public void writeCheckFile(File snapshotDirectory) throws IOException {
        File checkFile = new File(snapshotDirectory, "check.dat");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(checkFile)))) {
            out.writeInt(FORMAT_VERSION);
            out.writeBoolean(ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
            header.writeTo(out);
            out.writeBoolean(config.isEnabled());
            // The key is written even when config is disabled, so validate can always read the
            // same fields.
            out.writeLong(config.getKey());
            try (SnapshotSource snapshot = snapshotSource.get()) {
                new SnapshotSignature(snapshot).write(out);
            }
            // The directory path length plus one for the separator lets nested files be stored as
            // relative paths; e.g. directory /s/a.analysis (13 characters) and file
            // /s/a.analysis/idx/x.dat give the offset 14 and the name idx/x.dat.
            writeFileList(snapshotDirectory, snapshotDirectory.getAbsolutePath().length() + 1, checkFile, out);

            // footer
            out.writeBoolean(false);
        }
    }

    /**
     * Walks subdirectories depth-first with the same prefix length and writes a true marker, a
     * relative path and a length for each plain file. check.dat is skipped because it is still
     * open and being written. A null listing writes nothing.
     */
    private void writeFileList(File snapshotDirectory, int snapshotDirectoryLength, File checkFile, DataOutputStream out) throws IOException {
        File[] files = snapshotDirectory.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                writeFileList(file, snapshotDirectoryLength, checkFile, out);
            } else {
                // Canonical paths are compared so that check.dat is recognised even when it is
                // reached through a different path form.
                if (!file.getCanonicalFile().equals(checkFile.getCanonicalFile())) {
                    out.writeBoolean(true);
                    String absolutePath = file.getAbsolutePath();
                    String relativePath = absolutePath.substring(snapshotDirectoryLength);
                    out.writeUTF(relativePath);
                    out.writeLong(file.length());
                }
            }
        }
    }
}
