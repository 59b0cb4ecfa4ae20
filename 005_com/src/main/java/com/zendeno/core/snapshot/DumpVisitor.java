package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.core.model.ClassRecord;
import com.zendeno.core.model.HeapRecord;
import com.zendeno.core.model.RecordReader;
import com.zendeno.core.snapshot.objects.ObjectEntry;
import com.zendeno.core.snapshot.objects.ReferenceCallback;
import it.unimi.dsi.fastutil.ints.IntIterator;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Access to an analysed heap dump by object id: its classes, its objects, their values and the
 * references between them.
 * <p>
 * Referrer lists hold object ids and markers: -2 marks a gc root, -3 a class whose static data
 * references the object and -4 a class that is also a gc root.
 */
public interface DumpVisitor {

    Map<Long, ClassRecord> getClassMap();

    Records getClassRecords();

    HeapRecord getJavaLangClass();

    /**
     * The reader that static and instance values are read through.
     */
    AgentDataInput getValueReader();

    /**
     * False when the dump was analysed without the values of instances and primitive arrays.
     */
    boolean hasInstanceData();

    ObjectEntry getObject(int id) throws IOException;

    void visitReferences(int id, ReferenceCallback callback) throws IOException;

    int getReferrerCount(int id);

    /**
     * The referrers of an object; with includeMarkers the gc root and class markers are returned
     * as well.
     */
    IntIterator getReferrers(int id, boolean includeMarkers) throws IOException;

    /**
     * The instance field values of an object in the order of
     * {@link HeapRecord#getAllInstanceFields()}; reference values are object ids, -1 for null.
     */
    List<Object> getFieldValues(int id) throws IOException;

    /**
     * The raw elements of a primitive array.
     */
    byte[] readArrayData(int id) throws IOException;

    /**
     * The value of a java.lang.String object, decoded from its value array and coder.
     */
    String readString(int id) throws IOException;

    /**
     * True for an object id, false for the markers -2, -3 and -4.
     */
    static boolean isObjectReference(int referrer) {
        return referrer > -1 || referrer < -4;
    }

    /**
     * True for the class markers -3 and -4.
     */
    static boolean isClassReference(int referrer) {
        return referrer == -3 || referrer == -4;
    }

    interface Records {

        RecordReader find(long id);
    }
}
