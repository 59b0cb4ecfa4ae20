/*
 * Reads primitive values for heap items into a map from item ID to value list. Each record gives
 * an item type and a class ID. For classes and instances, the class record's static or instance
 * fields decide which values follow, and object-typed fields are skipped. Other types carry an
 * element count followed by array elements.
 */
package com.zendeno.core.data;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap2.ArrayElement;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FieldInfo;
import com.zendeno.core.heap2.HeapItemType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains requested data for items in the heap (class or object instances), for values that are not passed as reference values.
 */
public class HeapItemData extends ProfilingData {

    /**
     * The values per item ID.
     */
    private final Int2ObjectMap<List<Object>> itemsById;

    /**
     * Supplies the class records that tell read which fields to expect for each item.
     */
    private final ClassRegistry classDescs;


    public HeapItemData(ClassRegistry classDescs) {
        itemsById = new Int2ObjectOpenHashMap<List<Object>>();
        this.classDescs = classDescs;
    }


    @Override
    public void read(DataReader dataReader, int serverVersion) throws IOException {
        int size = dataReader.readInt();
        for (int i = 0; i < size; i++) {
            int id = dataReader.readInt();
            HeapItemType type = HeapItemType.fromCode(dataReader.readInt());
            long classId = dataReader.readId();
            ClassRecord desc = classDescs.getClassDesc(classId);
            ArrayList<Object> result = new ArrayList<Object>();
            if (type == HeapItemType.CLASS || type == HeapItemType.INSTANCE) {
                // A missing class record prints an error line, and the item gets an empty list.
                if (desc == null) {
                    System.err.println("DID NOT FIND CLASS DESC FOR HEAP ITEM PRIM DATA");
                } else {
                    ArrayList<FieldInfo> fields;
                    if (type == HeapItemType.CLASS) {
                        fields = desc.getStaticFields();
                    } else {
                        fields = desc.getInstanceFields();
                    }

                    for (FieldInfo fieldDesc : fields) {
                        // Only non-object fields have values in the stream. They are read in the
                        // order the class record lists its fields, with reference fields skipped.
                        if (!fieldDesc.isObjectType()) {
                            result.add(fieldDesc.readValue(dataReader, 8));
                        }
                    }
                }
            } else {
                int max = dataReader.readInt();

                ArrayElement.readElements(dataReader, 8, result, type, max);
            }
            // A repeated ID replaces the earlier list.
            itemsById.put(id, result);
        }
    }


    @Override
    public boolean isReadOnly() {
        return false;
    }


    @Override
    public boolean hasResult() {
        return false;
    }


    public Int2ObjectMap<List<Object>> getItemsById() {
        return itemsById;
    }
}
