/*
 * Collects ClassInfo records read from the stream, indexing them by ID and deriving an
 * ObjectAnnotation for each where one applies. Records are queued until flushTo resolves their
 * names against the class name map of a ClassIdContext, so read must come before flushTo for new
 * records to be handled. getActiveObjects returns a separately set map when one exists, and
 * otherwise the full ID map.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.primitives.LongKeyedMap;
import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.comm.CommMessage;
import com.zendeno.core.comm.ResponseVisitor;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ObjectAnnotation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectTrackingData implements ResponseVisitor, ShapeBase {
    private Map<Long, ClassInfo> objectsById;
    private Map<Long, ClassInfo> activeObjects;
    private List<ClassInfo> pendingObjects = new ArrayList();
    private Map<Long, ObjectAnnotation> annotations = new HashMap();

    public ObjectTrackingData() {
        objectsById = new HashMap();
    }

    @Override
    public Map<Long, ClassInfo> getObjects() {
        return objectsById;
    }

    @Override
    public Map<Long, ObjectAnnotation> getAnnotations() {
        return annotations;
    }

    @Override
    public Map<Long, ClassInfo> getActiveObjects() {
        return activeObjects != null ? activeObjects : objectsById;
    }

    public void setActiveObjects(Map<Long, ClassInfo> activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public void read(ProfilerDataInput in) throws IOException {
        // Records follow one another while the lead byte is 1; any other byte ends the run. A
        // repeated ID replaces the earlier record in objectsById, but both copies stay queued.
        while (in.readByte() == 1) {
            final ClassInfo classInfo = new ClassInfo();
            classInfo.readFrom(in);
            final Long id = classInfo.getId();

            objectsById.put(id, classInfo);

            final ObjectAnnotation annotation = ObjectAnnotation.fromClassInfo(classInfo);
            if (annotation != null) {
                annotations.put(id, annotation);
            }

            pendingObjects.add(classInfo);
        }
    }

    @Override
    public void write(CommMessage message) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * If the context has pending IDs, names are re-resolved for every known record and the pending
     * IDs are cleared. Otherwise, only records queued since the last flush are resolved. The queue
     * is emptied in both cases.
     */
    public void flushTo(ClassIdContext context) {
        final LongKeyedMap classNameMap = context.getClassNameMap();
        final Collection pendingIds = context.getPendingIds();
        if (pendingIds.size() == 0) {
            for (ClassInfo o : pendingObjects) {
                o.resolveNames(classNameMap);
            }
        } else {
            for (ClassInfo o : objectsById.values()) {
                o.resolveNames(classNameMap);
            }
            pendingIds.clear();
        }

        pendingObjects.clear();
    }
}
