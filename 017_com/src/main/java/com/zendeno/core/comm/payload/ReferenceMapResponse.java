/*
 * Decodes two marker-delimited lists, object references and per-key object info, then builds a map
 * from id to ObjectInfo. Each kept reference is attached to the info for its primary id and, when
 * different, to the info for its secondary id. Info for ids that appear only in references is
 * created on demand. Both collections are replaced on each readFrom, so the getters return null
 * before the first read.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.comm.PacketReader;
import com.zendeno.core.model.ObjectInfo;
import com.zendeno.core.model.ObjectRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ReferenceMapResponse extends BaseResponse {
    private Collection<ObjectRef> objects;
    private Map<Long, ObjectInfo> objectsById;

    public Collection<ObjectRef> getObjects() {
        return objects;
    }

    public Map<Long, ObjectInfo> getObjectsById() {
        return objectsById;
    }

    @Override
    public void readFrom(PacketReader reader) throws IOException {
        super.readFrom(reader);
        objects = new ArrayList<ObjectRef>();
        objectsById = new HashMap<Long, ObjectInfo>();
        // empty entries are read but not kept
        while (reader.readByte() == 1) {
            ObjectRef objectRef = new ObjectRef();
            objectRef.readFrom(reader);
            // A reference is kept when either its id or its kind is nonzero.
            if (objectRef.getId() != 0 || objectRef.getKind() != 0) {
                objects.add(objectRef);
            }
        }
        while (reader.readByte() == 1) {
            ObjectInfo objectInfo = new ObjectInfo();
            objectInfo.readFrom(reader);
            // Info with zero size and zero count is skipped; a later entry with the same key
            // overwrites the earlier one in the map.
            if (objectInfo.getSize() != 0 || objectInfo.getCount() != 0) {
                objectsById.put(objectInfo.getKey(), objectInfo);
            }
        }
        for (ObjectRef objectRef : objects) {
            indexObject(objectRef.getPrimaryId(), objectRef);
            // This check stops the same reference from being added twice to one info when both of
            // its ids are equal.
            if (!objectRef.getSecondaryId().equals(objectRef.getPrimaryId())) {
                indexObject(objectRef.getSecondaryId(), objectRef);
            }
        }
    }

    /**
     * Finds or creates the ObjectInfo for the id and adds the reference to it, so ids that appear
     * only in references still get a map entry.
     */
    private void indexObject(Long id_, ObjectRef objectRef) {
        ObjectInfo objectInfo = objectsById.get(id_);
        if (objectInfo == null) {
            objectInfo = new ObjectInfo(id_);
            objectsById.put(id_, objectInfo);
        }
        objectInfo.addReference(objectRef);
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public boolean isComposite() {
        return true;
    }
}
