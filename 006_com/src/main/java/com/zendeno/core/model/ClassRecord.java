package com.zendeno.core.model;

import com.zendeno.agent.io.AgentDataInput;
import it.unimi.dsi.fastutil.ints.IntCollection;

import java.util.List;

/**
 * The class dump record of a class object: the values of its static fields and the objects its
 * static data references.
 */
public interface ClassRecord extends RecordReader {

    /**
     * The static field values in the order of {@link HeapRecord#getStaticFields()}; reference
     * values are object ids, -1 for null.
     */
    List<Object> getStaticValues(AgentDataInput valueReader);

    /**
     * Null when the class has no static data.
     */
    StaticData getStaticData();

    interface StaticData {

        /**
         * Ids of the objects referenced from the static fields, or null.
         */
        IntCollection getObjectIds();
    }
}
