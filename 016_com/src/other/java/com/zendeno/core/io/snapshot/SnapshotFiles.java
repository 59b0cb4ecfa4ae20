package com.zendeno.core.io.snapshot;

import com.zendeno.core.connection.SnapshotStatus;
import com.zendeno.core.session.SnapshotHost;
import com.zendeno.core.io.support.Provider;
import com.zendeno.core.io.SnapshotHeader;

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

public class SnapshotFiles {

    private static final int FORMAT_VERSION = 19;

    private final SnapshotHost snapshot;
    private final SnapshotHeader sink;
    private final Provider<RandomSource> sourceFactory;
    private SnapshotStatus status;

    public SnapshotFiles(SnapshotHost snapshot, SnapshotHeader sink, Provider<RandomSource> sourceFactory) {
        this.snapshot = snapshot;
        this.sink = sink;
        this.sourceFactory = sourceFactory;
    }

    public boolean validate(File dir) throws IOException {
        status = null;
        if (!dir.isDirectory())
            return false;
        File checkFile = new File(dir, "check.dat");
        if (!checkFile.isFile()) {
            status = SnapshotStatus.INCOMPLETE;
            return false;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(checkFile)))) {
            if (in.readInt() != FORMAT_VERSION) {
                status = SnapshotStatus.OLD_ZENDENO_VERSION;
                return false;
            }
            if (in.readBoolean() != (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN)) {
                status = SnapshotStatus.WRONG_ENDIANESS;
                return false;
            }
            // A header mismatch returns false without setting a status, so getStatus stays null.
            if (!SnapshotHeader.matches(in, sink))
                return false;
            boolean obfuscated = in.readBoolean();
            long obfuscationHash = in.readLong();
            if (snapshot.isObfuscated() && (!obfuscated || obfuscationHash != snapshot.getObfuscationHash())) {
                status = SnapshotStatus.DIFFERENT_OBFUSCATION;
                return false;
            }
            // Compares the stored length and head and tail sums with ones computed again from the
            // source.
            Checksum checksum = new Checksum(in);
            try (RandomSource randomAccess = sourceFactory.get()) {
                if (!checksum.equals(new Checksum(randomAccess))) {
                    status = SnapshotStatus.WRONG_SNAPSHOT;
                    return false;
                }
            }
            // Each file entry is preceded by true and the list ends with false; a missing file or
            // a changed length marks the directory incomplete.
            while (in.readBoolean()) {
                File file = new File(dir, in.readUTF());
                long length = in.readLong();
                if (!file.isFile() || file.length() != length) {
                    status = SnapshotStatus.INCOMPLETE;
                    return false;
                }
            }
        }
        return true;
    }

    public SnapshotStatus getStatus() {
        return status;
    }

    public void write(File dir) throws IOException {
        File checkFile = new File(dir, "check.dat");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(checkFile)))) {
            out.writeInt(FORMAT_VERSION);
            out.writeBoolean(ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
            sink.writeTo(out);
            out.writeBoolean(snapshot.isObfuscated());
            out.writeLong(snapshot.getObfuscationHash());
            try (RandomSource randomAccess = sourceFactory.get()) {
                new Checksum(randomAccess).writeTo(out);
            }
            // The prefix length strips the directory path and its separator: for /data/snap (10
            // characters) it is 11, so /data/snap/sub/a.bin is stored as sub/a.bin.
            writeFileList(dir, dir.getAbsolutePath().length() + 1, checkFile, out);
            // Ends the file list that validate reads in its while loop.
            out.writeBoolean(false);
        }
    }

    private void writeFileList(File dir, int noPrefixLen, File checkFile, DataOutputStream out) throws IOException {
        File[] list = dir.listFiles();
        if (list != null) {
            for (File file : list) {
                if (file.isDirectory()) {
                    writeFileList(file, noPrefixLen, checkFile, out);
                } else if (!file.getCanonicalFile().equals(checkFile.getCanonicalFile())) {
                    out.writeBoolean(true);
                    out.writeUTF(file.getAbsolutePath().substring(noPrefixLen));
                    out.writeLong(file.length());
                }
            }
        }
    }

    public static interface RandomSource extends Closeable {
        long size();

        void seek(long position) throws IOException;

        void read(byte[] data, int offset, int length) throws IOException;
    }

    /**
     * Identifies a source by its length plus Adler-32 sums; two equal Checksum objects are taken
     * to mean the same source.
     */
    private static class Checksum {
        private long length;
        private long headChecksum;
        private long tailChecksum;

        public static final int BLOCK_SIZE = 1048576;
        public static final int TAIL_BLOCKS = 5;

        // small sources are checksummed completely, large ones only at their head and tail
        private Checksum(RandomSource randomAccess) throws IOException {
            // Reading starts at the source's current position, so that position must be the start;
            // FileRange seeks there when it is constructed.
            length = randomAccess.size();
            byte[] buffer = new byte[BLOCK_SIZE];
            // The limit is 5 × 2 × 1 MiB = 10 MiB. At or below it, tailChecksum stays 0 and
            // headChecksum covers every byte.
            if (length <= TAIL_BLOCKS * 2 * BLOCK_SIZE) {
                Adler32 adler32 = new Adler32();
                for (int read = 0; read < length;) {
                    int toRead = (int) Math.min(BLOCK_SIZE, length - read);
                    randomAccess.read(buffer, 0, toRead);
                    adler32.update(buffer);
                    read += toRead;
                }
                headChecksum = adler32.getValue();
            } else {
                // For a 20 MiB source the head sum covers bytes 0 to 5 MiB and, after the seek,
                // the tail sum covers 15 to 20 MiB; the middle is never read.
                headChecksum = checksumBlocks(randomAccess, buffer);
                randomAccess.seek(length - TAIL_BLOCKS * BLOCK_SIZE);
                tailChecksum = checksumBlocks(randomAccess, buffer);
            }
        }

        /**
         * Reads TAIL_BLOCKS full buffers from the current position, so the caller must set that
         * position first.
         */
        private static long checksumBlocks(RandomSource randomAccess, byte[] buffer) throws IOException {
            Adler32 adler32 = new Adler32();
            for (int i = 0; i < TAIL_BLOCKS; i++) {
                randomAccess.read(buffer, 0, buffer.length);
                adler32.update(buffer);
            }
            return adler32.getValue();
        }

        /**
         * Reads the three longs in the same order that writeTo writes them.
         */
        private Checksum(DataInput in) throws IOException {
            length = in.readLong();
            headChecksum = in.readLong();
            tailChecksum = in.readLong();
        }

        public void writeTo(DataOutput out) throws IOException {
            out.writeLong(length);
            out.writeLong(headChecksum);
            out.writeLong(tailChecksum);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            Checksum checksum = (Checksum) o;

            if (tailChecksum != checksum.tailChecksum)
                return false;
            if (headChecksum != checksum.headChecksum)
                return false;
            if (length != checksum.length)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = (int) (length ^ (length >>> 32));
            result = 31 * result + (int) (headChecksum ^ (headChecksum >>> 32));
            result = 31 * result + (int) (tailChecksum ^ (tailChecksum >>> 32));
            return result;
        }
    }

    /**
     * Exposes the bytes of a file from start to end as a RandomSource whose positions are counted
     * from start.
     */
    public static class FileRange implements RandomSource {

        private final long start;
        private final long end;
        private RandomAccessFile file;

        public FileRange(File source, long start, long end) throws IOException {
            this.start = start;
            this.end = end;
            file = new RandomAccessFile(source, "r");
            file.seek(start);
        }

        @Override
        public long size() {
            return end - start;
        }

        @Override
        public void seek(long position) throws IOException {
            // Position 0 maps to start, so the tail seek in Checksum lands inside the window.
            file.seek(start + position);
        }

        @Override
        public void read(byte[] data, int offset, int length) throws IOException {
            // readFully throws EOFException when the file ends before length bytes have been read.
            file.readFully(data, offset, length);
        }

        @Override
        public void close() throws IOException {
            if (file != null)
                file.close();
        }
    }
}
