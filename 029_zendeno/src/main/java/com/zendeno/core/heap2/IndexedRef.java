package com.zendeno.core.heap2;

import com.zendeno.core.storage.buffer.AbstractBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Heap object reference that also carries an int index, read and written right after the inherited
 * reference data in every path.
 */
public class IndexedRef extends HeapObjectRef {

    /**
     * Stays 0 until a read fills it; the id constructor leaves it 0.
     */
    private int index;

    public IndexedRef(long id) {
        this.objectId = id;
    }

    public IndexedRef() {
    }

    public int getIndex() {
        return index;
    }

    @Override
    public void readFrom(AbstractBuffer bytes) throws IOException {
        super.readFrom( bytes );
        index = bytes.readInt();
    }

    @Override
    public void readFromStream(DataInput dataInput) throws IOException {
        super.readFromStream( dataInput );
        index = dataInput.readInt();
    }

    @Override
    public void writeToStream(DataOutput out) throws IOException {
        super.writeToStream( out );
        out.writeInt( index );
    }

    @Override
    public void skipFrom(AbstractBuffer bytes) throws IOException {
        // Skips one id-sized field plus 4 bytes for the index, without calling the inherited skip.
        bytes.skipBytes( bytes.getIdSize() + 4 );
    }
}
