package com.zendeno.core.heap.analysis;

import com.zendeno.core.comm.AnalysisError;
import com.zendeno.core.engine.AnalysisOptions;
import com.zendeno.core.heap.util.LazyValue;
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
import java.util.zip.Adler32;

/**
 * The check file (check.dat) of a stored heap dump analysis: it tells whether a stored analysis
 * directory belongs to this heap dump, was made with the same options and mapping, and is complete.
 */
public class AnalysisDirectory {
    private static final int formatVersion = 20;

    private final RecordingWriter mapping;
    private final AnalysisOptions options;
    private final LazyValue<DumpDescriptor> dumpSupplier;
    private AnalysisError info;

    public AnalysisDirectory(RecordingWriter mapping, AnalysisOptions options, LazyValue<DumpDescriptor> dumpSupplier) {
        this.mapping = mapping;
        this.options = options;
        this.dumpSupplier = dumpSupplier;
    }

    /**
     * Returns true only if check.dat matches this directory, options, mapping and heap dump. On
     * false, getInfo() gives the reason, or null where none is set.
     */
    public boolean isValid(File analysisDir) throws IOException {
        info = null;
        if (!analysisDir.isDirectory()) {
            return false;
        }
        File checkFile = new File(analysisDir, "check.dat");
        if (!checkFile.isFile()) {
            info = AnalysisError.INCOMPLETE;
            return false;
        }

        try (DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(checkFile)))) {
            // fields are read in the order write() stores them
            if (stream.readInt() != formatVersion) {
                info = AnalysisError.OLD_ZENDENO_VERSION;
                return false;
            }
            if (!matches(stream, options)) {
                return false;
            }
            boolean hasChecksum = stream.readBoolean();
            long checksum = stream.readLong();
            if (mapping != null && mapping.hasChecksum() && (!hasChecksum || checksum != mapping.getChecksum())) {
                return false;
            }

            DumpSignature expectedSignature = new DumpSignature(stream);
            try (DumpDescriptor dump = dumpSupplier.get()) {
                if (!expectedSignature.equals(new DumpSignature(dump))) {
                    info = AnalysisError.WRONG_SNAPSHOT;
                    return false;
                }
            }

            // every listed file must still exist with the same length
            while (stream.readBoolean()) {
                File file = new File(analysisDir, stream.readUTF());
                long size = stream.readLong();
                if (!file.isFile() || file.length() != size) {
                    info = AnalysisError.INCOMPLETE;
                    return false;
                }
            }
        }
        return true;
    }

    public AnalysisError getInfo() {
        return info;
    }

    /**
     * Overwrites check.dat in analysisDir with the fields isValid() reads, in the same order.
     */
    public void write(File analysisDir) throws IOException {
        File checkFile = new File(analysisDir, "check.dat");
        try (DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(checkFile)))) {
            stream.writeInt(formatVersion);
            writeOptions(stream, options);
            boolean hasChecksum = mapping != null && mapping.hasChecksum();
            stream.writeBoolean(hasChecksum);
            stream.writeLong(hasChecksum ? mapping.getChecksum() : 0L);
            try (DumpDescriptor dump = dumpSupplier.get()) {
                new DumpSignature(dump).write(stream);
            }

            // all files below the analysis directory with their relative paths and sizes, except check.dat
            int pathOffset = analysisDir.getAbsolutePath().length() + 1;
            writeFileEntries(analysisDir, pathOffset, checkFile, stream);
            stream.writeBoolean(false);
        }
    }

    private static AnalysisOptions.Option[] optionsOf(AnalysisOptions options) {
        return new AnalysisOptions.Option[] {options.getReferences(), options.getSoft(), options.getWeak(),
                options.getPhantom(), options.getFinalizer(), options.getRetainedSizes()};
    }

    private static void writeOptions(DataOutput stream, AnalysisOptions options) throws IOException {
        for (AnalysisOptions.Option option : optionsOf(options)) {
            stream.writeBoolean(option != null && option.isEnabled());
        }
    }

    /**
     * An option left unset accepts whatever the stored analysis was made with.
     */
    private static boolean matches(DataInput stream, AnalysisOptions options) throws IOException {
        boolean matches = true;
        for (AnalysisOptions.Option option : optionsOf(options)) {
            boolean stored = stream.readBoolean();
            if (option != null && option.isEnabled() != stored) {
                matches = false;
            }
        }
        return matches;
    }

    private void writeFileEntries(File dir, int pathOffset, File excluded, DataOutputStream stream) throws IOException {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    writeFileEntries(file, pathOffset, excluded, stream);
                } else if (!file.getCanonicalFile().equals(excluded.getCanonicalFile())) {
                    stream.writeBoolean(true);
                    stream.writeUTF(file.getAbsolutePath().substring(pathOffset));
                    stream.writeLong(file.length());
                }
            }
        }
    }

    /**
     * The bytes of the heap dump the analysis was made from.
     */
    public interface DumpDescriptor extends Closeable {
        long size();

        void seek(long pos) throws IOException;

        void readFully(byte[] bytes, int off, int len) throws IOException;
    }

    /**
     * The byte range from start to end of a dump file; positions passed to seek() are relative to
     * start. The file is opened on first read.
     */
    public static class DumpInfo implements DumpDescriptor {
        private final File dumpFile;
        private final long start;
        private final long end;
        private RandomAccessFile file;

        public DumpInfo(File dumpFile, long start, long end) {
            this.dumpFile = dumpFile;
            this.start = start;
            this.end = end;
        }

        private RandomAccessFile file() throws IOException {
            if (file == null) {
                file = new RandomAccessFile(dumpFile, "r");
                file.seek(start);
            }
            return file;
        }

        @Override
        public long size() {
            return end - start;
        }

        @Override
        public void seek(long pos) throws IOException {
            file().seek(start + pos);
        }

        @Override
        public void readFully(byte[] bytes, int off, int len) throws IOException {
            file().readFully(bytes, off, len);
        }

        @Override
        public void close() throws IOException {
            if (file != null) {
                file.close();
            }
        }
    }

    /**
     * Length plus checksums that tell whether the dump is the same as when check.dat was written:
     * small dumps are checksummed completely, large ones only at the head and the tail.
     */
    private static class DumpSignature {
        private static final int CHUNK_SIZE = 1024 * 1024;
        private static final int SAMPLE_COUNT = 5;

        private final long length;
        private long headChecksum;
        private long tailChecksum;

        private DumpSignature(DumpDescriptor source) throws IOException {
            length = source.size();
            byte[] buffer = new byte[CHUNK_SIZE];
            if (length <= SAMPLE_COUNT * 2 * (long) CHUNK_SIZE) {
                Adler32 adler32 = new Adler32();
                int n;
                for (long pos = 0; pos < length; pos += n) {
                    n = (int) Math.min(CHUNK_SIZE, length - pos);
                    source.readFully(buffer, 0, n);
                    adler32.update(buffer, 0, n);
                }
                headChecksum = adler32.getValue();
            } else {
                headChecksum = sampleChecksum(source, buffer);
                source.seek(length - SAMPLE_COUNT * (long) CHUNK_SIZE);
                tailChecksum = sampleChecksum(source, buffer);
            }
        }

        private DumpSignature(DataInput stream) throws IOException {
            length = stream.readLong();
            headChecksum = stream.readLong();
            tailChecksum = stream.readLong();
        }

        private static long sampleChecksum(DumpDescriptor source, byte[] buffer) throws IOException {
            Adler32 adler32 = new Adler32();
            for (int i = 0; i < SAMPLE_COUNT; i++) {
                source.readFully(buffer, 0, buffer.length);
                adler32.update(buffer);
            }
            return adler32.getValue();
        }

        void write(DataOutput stream) throws IOException {
            stream.writeLong(length);
            stream.writeLong(headChecksum);
            stream.writeLong(tailChecksum);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DumpSignature)) {
                return false;
            }
            DumpSignature that = (DumpSignature) o;
            return length == that.length && headChecksum == that.headChecksum && tailChecksum == that.tailChecksum;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(length) * 31 * 31 + Long.hashCode(headChecksum) * 31 + Long.hashCode(tailChecksum);
        }
    }
}
