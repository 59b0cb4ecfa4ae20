/*
 * Tree node for primitive array content: either one element with its array index, or a chunk of
 * values whose index is the position of the chunk's first element. It contributes index and value
 * attributes under the element name primitiveArrayData.
 */
package com.zendeno.frontend.graph.tree;

import com.zendeno.frontend.calltree.legend.AttributeProvider;
import com.zendeno.frontend.calltree.legend.ProfileRecord;

import java.util.Map;

/**
* 基础数据数组节点
*/
public class PrimitiveArrayNode extends ProfileRecord
    implements AttributeProvider
{
    public static final int CHUNK_SIZE = 16;
    private int index;
    private Object value;

    public PrimitiveArrayNode(int index, Object value)
    {
        this.index = index;
        this.value = value;
    }

    /**
     * Chunk constructor: the chunk number becomes the first element's index, e.g. chunk 2 starts
     * at 32, and the whole array is stored as the value.
     */
    public PrimitiveArrayNode(int chunkIndex, Object[] values)
    {
        this(chunkIndex * 16, (Object) values);
    }

    public int getIndex() {
        return this.index;
    }

    public Object getValue() {
        return this.value;
    }

    public void addAttributes(Map<String, String> attributes)
    {
        attributes.put("index", String.valueOf(this.index));
        // The value must be non-null here.
        attributes.put("value", this.value.toString());
    }

    public String getElementName()
    {
        return "primitiveArrayData";
    }

    public boolean hasLeafAttribute()
    {
        return false;
    }
}
