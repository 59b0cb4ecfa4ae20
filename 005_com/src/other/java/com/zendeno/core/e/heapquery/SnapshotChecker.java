/*
 * Writes and validates a check.dat file in a data directory. The file records the format version,
 * the native byte order, a fingerprint, a settings flag and key, a signature of the source bytes,
 * and every other file below the directory with its size. validate reads the fields in the order
 * write emits them and stops at the first mismatch, storing a SnapshotStatus that getStatus
 * returns. The signature is built from a ByteSource taken fresh from the provider each time; it
 * holds the source length plus Adler-32 checksums over all the bytes or over samples at the head
 * and tail.
 */
package com.zendeno.core.e.heapquery;

import com.zendeno.core.config.SnapshotStatus;
import com.zendeno.core.analysis.HeapDumpOptions2;
import com.zendeno.core.engine.support.ResourceProvider;
import com.zendeno.core.mapping.RecordingWriter;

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

public class SnapshotChecker
{
    /**
     * Any check.dat written with a different value fails the first test in validate.
     */
    private static final int formatVersion = 20;

    private final RecordingWriter settings;
    private final HeapDumpOptions2 fingerprint;
    private final ResourceProvider<ByteSource> sourceProvider;
    /**
     * Holds the result of the last validate call and is null before any call.
     */
    private SnapshotStatus status;

    public SnapshotChecker(RecordingWriter settings, HeapDumpOptions2 fingerprint, ResourceProvider<ByteSource> sourceProvider)
    {
        this.settings = settings;
        this.fingerprint = fingerprint;
        this.sourceProvider = sourceProvider;
    }

    public boolean validate(File dataDir) throws IOException
    {
        // Reset so an earlier result does not survive; a missing directory, a fingerprint mismatch
        // and a full pass all leave it null.
        status = null;
        if (!dataDir.isDirectory())
        {
            return false;
        }
        File checkFile = new File(dataDir, "check.dat");
        if (!checkFile.isFile())
        {
            status = SnapshotStatus.INCOMPLETE;
            return false;
        }

        try (DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(checkFile))))
        {
            // Each read here must mirror the matching write in write, because a change in order on
            // either side would misalign every later field.
            if (stream.readInt() != formatVersion)
            {
                status = SnapshotStatus.OLD_ZENDENO_VERSION;
                return false;
            }
            boolean isBigEndian = stream.readBoolean();
            boolean nativeBigEndian = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
            // A check file written on a machine with the other native byte order is rejected.
            if (isBigEndian != nativeBigEndian)
            {
                status = SnapshotStatus.WRONG_ENDIANESS;
                return false;
            }
            if (!HeapDumpOptions2.matches(stream, fingerprint))
            {
                // Returns without setting a status, so getStatus reports null in this case.
                return false;
            }
            // the stored obfuscation settings must match the current ones
            boolean obfuscate = stream.readBoolean();
            // The key is always read to keep the stream aligned. It is compared only when the
            // current settings have the flag set; in that case a stored flag of false or a
            // different key fails, while a stored flag with the current flag unset passes.
            long obfuscationKey = stream.readLong();
            if (settings.isObfuscated() && (!obfuscate || obfuscationKey != settings.getObfuscationKey()))
            {
                status = SnapshotStatus.DIFFERENT_OBFUSCATION;
                return false;
            }

            // Reads the stored length, head checksum and tail checksum in that order.
            SnapshotSignature expectedSignature = new SnapshotSignature(stream);
            // The source is opened only after the stored signature has been read, and is closed
            // before the file list is checked.
            try (ByteSource byteSource = sourceProvider.get())
            {
                SnapshotSignature actualSignature = new SnapshotSignature(byteSource);
                if (!expectedSignature.equals(actualSignature))
                {
                    status = SnapshotStatus.WRONG_SNAPSHOT;
                    return false;
                }
            }

            // Each entry is preceded by true, and false ends the list; files present in the
            // directory but not listed are not checked.
            while (stream.readBoolean())
            {
                File file = new File(dataDir, stream.readUTF());
                long size = stream.readLong();
                // A listed file that is missing or whose length has changed marks the directory as
                // incomplete.
                if (!file.isFile() || file.length() != size)
                {
                    status = SnapshotStatus.INCOMPLETE;
                    return false;
                }
            }
        }
        // Reached only after every check passed, with status still null.
        return true;
    }

    public SnapshotStatus getStatus()
    {
        return status;
    }

    public void write(File dataDir) throws IOException
    {
        // Any existing check.dat is replaced.
        File checkFile = new File(dataDir, "check.dat");
        try (DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(checkFile))))
        {
            stream.writeInt(formatVersion);
            stream.writeBoolean(ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
            fingerprint.write(stream);
            stream.writeBoolean(settings.isObfuscated());
            stream.writeLong(settings.getObfuscationKey());
            try (ByteSource byteSource = sourceProvider.get())
            {
                new SnapshotSignature(byteSource).write(stream);
            }

            // write all files below the data directory with their relative paths and sizes, except check.dat
            int pathOffset = dataDir.getAbsolutePath().length() + 1;
            writeFileEntries(dataDir, pathOffset, checkFile, stream);
            // Terminates the entry list that validate loops over.
            stream.writeBoolean(false);
        }
    }

    /**
     * Walks subdirectories depth first, in the order listFiles returns them; a null listing is
     * skipped.
     */
    private void writeFileEntries(File dir, int pathOffset, File excluded, DataOutputStream stream) throws IOException
    {
        File[] files = dir.listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                if (file.isDirectory())
                {
                    writeFileEntries(file, pathOffset, excluded, stream);
                }
                else
                {
                    // Canonical paths are compared so check.dat is excluded even when it is
                    // reached through a different path form.
                    if (!file.getCanonicalFile().equals(excluded.getCanonicalFile()))
                    {
                        stream.writeBoolean(true);
                        // writeUTF throws UTFDataFormatException when the encoded path exceeds
                        // 65535 bytes.
                        stream.writeUTF(file.getAbsolutePath().substring(pathOffset));
                        stream.writeLong(file.length());
                    }
                }
            }
        }
    }

    /**
     * Random-access byte input whose positions are relative to the start of the source.
     */
    public interface ByteSource extends Closeable
    {
        long size();
        void seek(long pos) throws IOException;
        void readFully(byte[] bytes, int off, int len) throws IOException;
    }

    /**
     * Exposes the bytes from start up to end of a file as a ByteSource, adding start to every
     * seek.
     */
    public static class FileRegionSource implements ByteSource, AutoCloseable
    {
        private final long start;
        private final long end;
        private RandomAccessFile file;

        public FileRegionSource(File file, long start, long end) throws IOException
        {
            this.start = start;
            this.end = end;
            this.file = new RandomAccessFile(file, "r");
            // The initial seek lets a fresh source be read from its first byte without calling
            // seek(0).
            this.file.seek(start);
        }

        @Override
        public long size()
        {
            // For example, start 100 and end 300 give a size of 200.
            return end - start;
        }

        @Override
        public void seek(long pos) throws IOException
        {
            file.seek(start + pos);
        }

        @Override
        public void readFully(byte[] bytes, int off, int len) throws IOException
        {
            // Reads continue from the current file pointer.
            file.readFully(bytes, off, len);
        }

        @Override
        public void close() throws IOException
        {
            if (file != null)
            {
                file.close();
            }
        }
    }

    private static class SnapshotSignature
    {
        /**
         * Gives samples of 5 MiB at each end and a threshold of 10 MiB for checksumming the whole
         * source.
         */
        public static final int CHUNK_SIZE = 1024 * 1024;
        public static final int SAMPLE_COUNT = 5;

        private long length;
        private long headChecksum;
        private long tailChecksum;

        private SnapshotSignature(ByteSource source) throws IOException
        {
            length = source.size();
            byte[] buffer = new byte[CHUNK_SIZE];

            // small sources are checksummed completely, large ones only at the head and the tail
            if (length <= SAMPLE_COUNT * 2 * (long) CHUNK_SIZE)
            {
                Adler32 adler32 = new Adler32();
                int n;
                // Reads sequentially from the current position, which relies on the source being
                // at its start.
                for (int pos = 0; pos < length; pos += n)
                {
                    // For a length of 2.5 MiB, n takes the values 1 MiB, 1 MiB and 0.5 MiB.
                    n = (int) Math.min(CHUNK_SIZE, length - pos);
                    source.readFully(buffer, 0, n);
                    adler32.update(buffer);
                }
                headChecksum = adler32.getValue();
            }
            else
            {
                // Above 10 MiB the two samples never overlap. For a length of 20 MiB, the head
                // covers 0 to 5 MiB, the seek goes to 15 MiB, and the tail covers 15 to 20 MiB,
                // leaving the middle unchecked.
                headChecksum = sampleChecksum(source, buffer);
                source.seek(length - SAMPLE_COUNT * (long) CHUNK_SIZE);
                tailChecksum = sampleChecksum(source, buffer);
            }
        }

        private SnapshotSignature(DataInput stream) throws IOException
        {
            // Field order matches write.
            length = stream.readLong();
            headChecksum = stream.readLong();
            tailChecksum = stream.readLong();
        }

        private static long sampleChecksum(ByteSource source, byte[] buffer) throws IOException
        {
            Adler32 adler32 = new Adler32();
            for (int i = 0; i < SAMPLE_COUNT; i++)
            {
                // Each sample reads a full chunk, so one call consumes SAMPLE_COUNT * CHUNK_SIZE
                // bytes.
                source.readFully(buffer, 0, buffer.length);
                adler32.update(buffer);
            }
            return adler32.getValue();
        }

        public void write(DataOutput stream) throws IOException
        {
            stream.writeLong(length);
            stream.writeLong(headChecksum);
            stream.writeLong(tailChecksum);
        }

        @Override
        public boolean equals(Object o)
        {
            // Two signatures are equal only when their length and both checksums are equal.
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }

            SnapshotSignature that = (SnapshotSignature) o;

            if (tailChecksum != that.tailChecksum)
            {
                return false;
            }
            if (headChecksum != that.headChecksum)
            {
                return false;
            }
            if (length != that.length)
            {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode()
        {
            // Folds each long's upper and lower 32 bits together and combines the fields with
            // factor 31, which keeps hashCode consistent with equals.
            int result = (int) (length ^ (length >>> 32));
            result = 31 * result + (int) (headChecksum ^ (headChecksum >>> 32));
            result = 31 * result + (int) (tailChecksum ^ (tailChecksum >>> 32));
            return result;
        }
    }
}
