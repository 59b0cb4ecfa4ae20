/*
 * Loads a snapshot file whose header holds a word size, five flags and a mark value, followed by
 * entries that are each preceded by a true boolean until a false. The first pass visits every
 * entry: it counts objects, collects their ids into a set and keeps each record. The second pass
 * reads from the first entry again, reads objects through a ReferenceFilter built from those ids,
 * registers and processes each object, and stores its file offset in its entry. onLoaded asks the
 * connected agent for the non-reference values of a loaded object and writes them into its
 * references.
 */
package com.zendeno.core.readers;

import com.zendeno.core.util.primitive.sets.LongSetView;
import com.zendeno.core.cache.StoreFactory;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.internal.AgentCommunication;
import com.zendeno.core.comm.message.RequestPayload;
import com.zendeno.core.comm.reply.ResponseValues;
import com.zendeno.core.data.FieldInfo;
import com.zendeno.core.data.HeapItemDump;
import com.zendeno.core.data.ReferenceKind;
import com.zendeno.core.data.TypeTag;
import com.zendeno.core.data2.AbstractHeapReader;
import com.zendeno.core.data2.ReferenceSet;
import com.zendeno.core.data2.SnapshotListener;
import com.zendeno.core.data2.records.EntryRecord;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class SnapshotLoader extends AbstractHeapReader 
{

    /**
     * Setting the system property zendeno.noFullGc to true forces partial to false whatever the
     * file says.
     */
    private static final boolean noFullGc = Boolean.getBoolean("zendeno.noFullGc");

    public SnapshotLoader(File source, AgentCommunication agentCommunication, SnapshotListener listener, int mode) throws IOException {
        super(source, agentCommunication, listener, mode, new ReaderFactory(), false, false);
    }

    protected void readHeader() throws IOException {
        buildKindMap();
        final long fileLength = file.length();
        storage.setPosition(0L);
        // An empty storage leaves every flag and count at its current value.
        if(storage.getLength() > 0L) {
            storage.setWordSize(storage.readInt());
            cancelled = storage.readBoolean();
            resultsCached = storage.readBoolean();
            partial = storage.readBoolean() && noFullGc == false;
            verify = storage.readBoolean();
            markEnabled = storage.readBoolean();
            currentMark = storage.readSizedValue();
            final LongSetView longSet = StoreFactory.create(getIdSize(), 4000000, 4000000);
            // first pass: count the objects, collect their ids and the records
            visit(new RecordVisitor()
            {
                public void visitObject(HeapItemDump object)
                    throws IOException
                {
                    // Progress is position * 100 / fileLength; at position 500 of 1000 it reports
                    // 50.
                    reportProgress(ProgressState.SCANNING_HEAP_DUMP, storage.getPosition() * 100L / fileLength);
                    size++;
                    longSet.add(object.getObjectId());
                }

                public void visitRecord(EntryRecord source)
                {
                    reportProgress(ProgressState.SCANNING_HEAP_DUMP, storage.getPosition() * 100L / fileLength);
                    records.add(source);
                }
            });
            ProgressState phase = init();
            ReferenceFilter references = new ReferenceFilter(longSet);
            long count = 0L;
            // Objects that register reports as new are added to this set.
            ReferenceSet metaObjects = addSnapshot(false);
            EntryRecord record = new EntryRecord();
            // Skips the header: a 4-byte word size plus five flag bytes make 9, followed by the
            // mark value of id size.
            storage.setPosition(9 + getIdSize());
            while(storage.readBoolean()) 
            {
                // Peeks at the kind byte and steps back, so the record or object reader sees the
                // entry from its first byte.
                int kind = storage.readUnsignedByte();
                storage.setPosition(storage.getPosition() - 1L);
                // Kinds at or above INSTANCES are records; lower kinds are objects.
                if(kind >= ReferenceKind.INSTANCES.getId())
                    record.readFrom(this);
                else
                {
                    count++;
                    // Uses size from the first pass; the second pass reads the same objects, so
                    // count runs up to size and reports 100 at the end.
                    reportProgress(phase, count * 100L / size);
                    // Taken before the read, so the stored offset points at the object's first
                    // byte.
                    long offset = storage.getPosition();
                    HeapItemDump item = readNextWith(references);
                    if(register(item, true, !partial))
                        metaObjects.add(item);
                    processObject(item, true);
                    getEntry(item.getObjectId()).setOffset(offset);
                }
            }

            for(Iterator iterator = records.iterator(); iterator.hasNext();) 
            {
                EntryRecord d = (EntryRecord)iterator.next();
                reader.addReference(1L, d.getCount(), false);
            }

        }
    }

    /**
     * Allocates a fresh EntryRecord per record because visitors may keep them, as the first pass
     * in readHeader does.
     */
    public void visit(RecordVisitor visitor) throws IOException {
        storage.setPosition(9 + getIdSize());
        while(storage.readBoolean()) 
        {
            int kind = storage.readUnsignedByte();
            storage.setPosition(storage.getPosition() - 1L);
            if(kind >= ReferenceKind.INSTANCES.getId())
            {
                EntryRecord d = new EntryRecord();
                d.readFrom(this);
                visitor.visitRecord(d);
            } else
            {
                visitor.visitObject(readNext());
            }
        }
    }

    protected void onLoaded(HeapItemDump object) {
        // Skips object arrays, and any object when the agent connection is inactive or
        // disconnected.
        if(object == null || communication.isActive() == false || communication.isConnected() == false || object.getKind() == TypeTag.OBJECT_ARRAY)
        return;
        ResponseValues response;
        
        try
        {
        	response = (ResponseValues)communication.sendAndWait(CommandType.HEAP_DUMP_DATA_HEAPITEM_PRIM_DATA, new RequestPayload(object));
        }
        catch (IOException e1)
        {
        	// On a failed request the object is left unchanged.
        	e1.printStackTrace();
            return;
        }
                
        try
        {
            if(response != null && response.getValues() != null)
            {
                object.setSelected(true);
                if(object.getKind() == TypeTag.CONCRETE_CLASS || object.getKind() == TypeTag.INSTANCE_OF_CLASS)
                {
                    ArrayList fields;
                    // Class objects take static fields and instances take instance fields,
                    // matching what the reply carries for each.
                    if(object.getKind() == TypeTag.CONCRETE_CLASS)
                        fields = object.resolveClassDesc().getStaticFields();
                    else
                        fields = object.resolveClassDesc().getInstanceFields();
                    // the reply holds values only for the fields that are not object references
                    int pos = 0;
                    // With fields [int, Object, long], values 0 and 1 go to slots 0 and 2, and the
                    // object slot keeps its current id.
                    for(int i = 0; i < fields.size(); i++)
                        if(!((FieldInfo)fields.get(i)).isObjectType())
                            object.getReferences().set(i, response.getValues().get(pos++));

                } else
                {
                    // For other kinds the reply replaces the whole list.
                    object.getReferences().clear();
                    object.getReferences().addAll(response.getValues());
                }
            }
        }
        catch(IndexOutOfBoundsException iobe)
        {
            // A reply with fewer values than expected stops here, leaving the slots already set in
            // place.
            iobe.printStackTrace();
        }
    }
}
