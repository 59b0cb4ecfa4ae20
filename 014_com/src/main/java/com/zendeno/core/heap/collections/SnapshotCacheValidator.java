/*
 * Decides whether a cache directory still matches a snapshot by comparing it with check.dat.
 * writeCheckFile records, in order, a format number, the native byte order, the version header,
 * the MappingReader flag and fingerprint, a fingerprint of the snapshot byte range, and the
 * relative path and length of every other file. isValid reads the same fields in the same order
 * and stops at the first mismatch, leaving a reason in status. The two methods must stay in step,
 * and a layout change needs a new FORMAT_VERSION so that older caches are rejected.
 */
package com.zendeno.core.heap.collections;

import com.zendeno.core.base.CacheStatus;
import com.zendeno.core.analysis.HeapDumpOptions2;
import com.zendeno.core.obfuscation.MappingReader;
import com.zendeno.core.util.io.FileChecksums;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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

public class SnapshotCacheValidator {

    /**
     * Compared first in isValid; a cache written with any other value is rejected as
     * OLD_ZENDENO_VERSION.
     */
    private static final int FORMAT_VERSION = 14;
    private final File snapshotFile;
    private final long snapshotStart;
    private final long snapshotEnd;
    private final MappingReader obfuscation;
    private final HeapDumpOptions2 versionHeader;

    /**
     * Reason for the last failed isValid. It is null after success, when the directory is missing,
     * or when the version header does not match.
     */
    private CacheStatus status;

    public SnapshotCacheValidator(File snapshotFile, long snapshotStart, long snapshotEnd, MappingReader obfuscation, HeapDumpOptions2 versionHeader) {
        this.snapshotFile = snapshotFile;
        this.snapshotStart = snapshotStart;
        this.snapshotEnd = snapshotEnd;
        this.obfuscation = obfuscation;
        this.versionHeader = versionHeader;
    }

    /**
     * Every mismatch returns false rather than throwing; IOException comes only from reading,
     * including EOFException from a truncated check.dat.
     */
    public boolean isValid(File cacheDir) throws IOException {
        status = null;
        if (!cacheDir.isDirectory()) {
            return false;
        }
        File checkFile = new File(cacheDir, "check.dat");
        if (!checkFile.isFile()) {
            status = CacheStatus.INCOMPLETE;
            return false;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(checkFile)))) {
            if (in.readInt() != FORMAT_VERSION) {
                status = CacheStatus.OLD_ZENDENO_VERSION;
                return false;
            }
            // A cache written under the other byte order is rejected.
            if (in.readBoolean() != (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN)) {
                status = CacheStatus.WRONG_ENDIANESS;
                return false;
            }
            if (!HeapDumpOptions2.matches(in, versionHeader)) {
                return false;
            }
            boolean hasObfuscation = in.readBoolean();
            long fingerprint = in.readLong();
            // When the current MappingReader flag is set, the cache must have recorded the flag
            // and the same fingerprint; a cache written with the flag but read without it still
            // passes.
            if (obfuscation.isObfuscated() && !(hasObfuscation && (fingerprint == obfuscation.getFingerprint()))) {
                status = CacheStatus.DIFFERENT_OBFUSCATION;
                return false;
            }
            // The stored fingerprint is read, and a fresh one is computed from the snapshot, which
            // rereads up to 10 MiB of it.
            SnapshotFingerprint cacheFingerprint = new SnapshotFingerprint(in);
            SnapshotFingerprint snapshotFingerprint = new SnapshotFingerprint(snapshotFile, snapshotStart, snapshotEnd);
            if (!cacheFingerprint.equals(snapshotFingerprint)) {
                status = CacheStatus.WRONG_SNAPSHOT;
                return false;
            }
            // Each listed file must exist with the recorded length; files not in the list are not
            // checked, and a false flag ends the list.
            while (in.readBoolean()) {
                File file = new File(cacheDir, in.readUTF());
                long expectedLength = in.readLong();
                if (!file.isFile() || file.length() != expectedLength) {
                    status = CacheStatus.INCOMPLETE;
                    return false;
                }
            }
        }
        return true;
    }

    public CacheStatus getStatus() {
        return status;
    }

    /**
     * Lengths are taken now, so this belongs after all cache files are written; any later change
     * to them makes isValid report INCOMPLETE. basePathLength skips the directory path and its
     * separator, so a 10-character dir path gives 11.
     */
    public void writeCheckFile(File cacheDir) throws IOException {
        File checkFile = new File(cacheDir, "check.dat");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(checkFile)))) {
            out.writeInt(FORMAT_VERSION);
            out.writeBoolean(ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
            versionHeader.write(out);
            out.writeBoolean(obfuscation.isObfuscated());
            out.writeLong(obfuscation.getFingerprint());
            new SnapshotFingerprint(snapshotFile, snapshotStart, snapshotEnd).write(out);
            writeFileEntries(cacheDir, cacheDir.getAbsolutePath().length() + 1, checkFile, out);
            // Ends the entry list that isValid loops over.
            out.writeBoolean(false);
        }
    }

    /**
     * Recurses into subdirectories without writing entries for the directories themselves.
     * check.dat is left out by comparing canonical files, and a null listing adds nothing.
     */
    private void writeFileEntries(File file, int basePathLength, File excludedFile, DataOutputStream out) throws IOException {
        File[] files = file.listFiles();
        if (files != null) {
            for (File subFile : files) {
                if (subFile.isDirectory()) {
                    writeFileEntries(subFile, basePathLength, excludedFile, out);
                } else if (!(subFile.getCanonicalFile().equals(excludedFile.getCanonicalFile()))) {
                    out.writeBoolean(true);
                    out.writeUTF(subFile.getAbsolutePath().substring(basePathLength));
                    out.writeLong(subFile.length());
                }
            }
        }
    }

    /**
     * Identifies the snapshot range by its length and checksums of its bytes; two fingerprints are
     * equal only when all three fields match.
     */
    private static class SnapshotFingerprint {

        private long length;
        private long headChecksum;
        private long tailChecksum;
        public static final int CHUNK_SIZE = 1024 * 1024;
        public static final int TAIL_CHUNKS = 5;

        /**
         * Example: a 4 MiB range is within the 10 MiB limit and gets one full checksum, with
         * tailChecksum left 0. A 100 MiB range gets Adler32 over its first 5 MiB and its last 5
         * MiB, which never overlap because the range exceeds 10 MiB.
         */
        private SnapshotFingerprint(File snapshotFile, long snapshotStart, long snapshotEnd) throws IOException {
            length = snapshotEnd - snapshotStart;

            // small snapshots are checksummed completely, large ones only at head and tail
            if (length <= 2 * TAIL_CHUNKS * CHUNK_SIZE) {
                headChecksum = FileChecksums.computeChecksum(snapshotFile, snapshotStart, snapshotEnd);
            } else {
                try (RandomAccessFile raf = new RandomAccessFile(snapshotFile, "r")) {
                    byte[] buffer = new byte[CHUNK_SIZE];
                    raf.seek(snapshotStart);
                    headChecksum = checksum(raf, buffer);
                    raf.seek(snapshotEnd - TAIL_CHUNKS * CHUNK_SIZE);
                    tailChecksum = checksum(raf, buffer);
                }
            }
        }

        /**
         * Reads the three longs in the order write emits them.
         */
        private SnapshotFingerprint(DataInput in) throws IOException {
            length = in.readLong();
            headChecksum = in.readLong();
            tailChecksum = in.readLong();
        }

        /**
         * Reads TAIL_CHUNKS chunks, 5 MiB in all, from the current position while reusing the
         * buffer; readFully throws EOFException if the file ends first.
         */
        private static long checksum(RandomAccessFile raf, byte[] buffer) throws IOException {
            Adler32 adler32 = new Adler32();
            for (int i = 0; i < TAIL_CHUNKS; i++) {
                raf.readFully(buffer);
                adler32.update(buffer);
            }
            return adler32.getValue();
        }

        public void write(DataOutput out) throws IOException {
            out.writeLong(length);
            out.writeLong(headChecksum);
            out.writeLong(tailChecksum);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SnapshotFingerprint that = (SnapshotFingerprint) o;

            if (tailChecksum != that.tailChecksum) return false;
            if (headChecksum != that.headChecksum) return false;
            return length == that.length;
        }

        @Override
        public int hashCode() {
            // Folds the same three fields as equals, each reduced to an int the way Long.hashCode
            // does.
            int result = (int) (length ^ (length >>> 32));
            result = 31 * result + (int) (headChecksum ^ (headChecksum >>> 32));
            result = 31 * result + (int) (tailChecksum ^ (tailChecksum >>> 32));
            return result;
        }
    }

}
