package com.zendeno.core.heap.file;

import com.zendeno.core.analysis.HeapObjectInfo;
import com.zendeno.core.heap.io.PrimitiveReader;
import com.zendeno.core.heap.impl.AbstractArrayRecord;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.events.ItemType;
import com.zendeno.core.util.collections.primitive.LongKeyMap;

import java.io.IOException;

/**
 * A heap record for primitive array types.
 */
public class FileArrayRecord extends AbstractArrayRecord {

    /**
     * Constructs an array record that reads its data from the given stream.
     * @param cache the class cache
     * @param objectInfo an object info for the given record, giving the
     * item type
     * @param stream the data stream, positioned at the array length
     * @throws IOException on I/O error
     */
    public FileArrayRecord(LongKeyMap<ClassRecord> cache, HeapObjectInfo objectInfo, PrimitiveReader stream) throws IOException {
        this.cache = cache;
        ItemType type = objectInfo.getItemType();
        if (!type.isPrimitiveArray()) {
            throw new IllegalArgumentException(String.valueOf(type));
        }
        setItemType(type);
        this.stream = stream;
        marked = true;
        // dataOffset points at the length word, which is why element offsets add 4.
        dataOffset = stream.getPosition();
        count = stream.readInt();
    }

    @Override
    protected long offsetOf(int index) {
        // Example: for an int array at offset 100, index 3 is at 100 + 4 + 12 = 116.
        return dataOffset + 4 + index * getElementSize();
    }

    @Override
    protected void readData(PrimitiveReader reader, int tag) throws IOException {
        ItemType itemType = getItemType();
        marked = true;
        readArray(reader, itemType);
    }

    @Override
    public void releaseReader(PrimitiveReader reader) {
    }
}
