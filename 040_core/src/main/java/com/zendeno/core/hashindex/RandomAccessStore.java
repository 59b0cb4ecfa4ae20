/*
 * Keeps the index directly in the data file and does a seek followed by a single read or write on
 * the RandomAccessFile for every access. Values therefore use its big-endian encoding, and nothing
 * is buffered in memory. open zero-fills a new file and keeps the handle, which close releases.
 */
package com.zendeno.core.hashindex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import com.welneria.framework.io.StreamUtil;

class RandomAccessStore extends FileHashIndex {

    private RandomAccessFile file;

    public RandomAccessStore(int fixedWidth, int secondWidth, int firstWidth, int thirdWidth, int recordSize, File keyFile) throws IOException {
        super(fixedWidth, secondWidth, firstWidth, thirdWidth, recordSize, keyFile);
    }

    protected void open(RandomAccessFile raf) throws IOException {
        // zeroFill writes nothing for an existing file, so its content is kept.
        zeroFill(raf);
        file = raf;
    }

    public int readInt(int index, int offset) throws IOException {
        file.seek(toOffset(index, offset));
        return file.readInt();
    }

    public long readLong(int index, int offset) throws IOException {
        file.seek(toOffset(index, offset));
        return file.readLong();
    }

    public void writeInt(int index, int offset, int value) throws IOException {
        file.seek(toOffset(index, offset));
        file.writeInt(value);
    }

    public void writeLong(int index, int offset, long l) throws IOException {
        file.seek(toOffset(index, offset));
        file.writeLong(l);
    }

    public byte readByte(int index, int offset) throws IOException {
        file.seek(toOffset(index, offset));
        return file.readByte();
    }

    public void writeByte(int index, int offset, byte value) throws IOException {
        file.seek(toOffset(index, offset));
        file.writeByte(value);
    }

    public void close() {
        try {
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.close();
    }

    /**
     * The export target is deleted and written again in full. The copy reads through a stream on
     * the same descriptor, which shares the file position, so the seek to 0 makes the copy start
     * at the beginning.
     */
    public File getKeyFile() throws IOException {
        exportTarget.delete();
        file.seek(0);
        FileOutputStream os = new FileOutputStream(exportTarget);
        StreamUtil.copy(new FileInputStream(file.getFD()), os);
        os.close();
        return super.getKeyFile();
    }
}
