/*
 * Base class for heap nodes read from the stream. The static read method reads a HeapObjectRef
 * header, picks a subclass by its kind, then calls readFrom. readFrom reads the shared header,
 * lets the subclass read its body through readBody, and finishes with start and end. Subclasses
 * fill values, while the node map resolves the node's ClassInfo on demand.
 */
package com.zendeno.core.model;

import com.zendeno.core.data.HeapObjectRef;
import com.zendeno.core.data.ReferenceKind;
import com.zendeno.core.data.TypeTag;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import net.sf.retrotranslator.runtime.java.lang._Long;

public abstract class Node extends HeapObjectRef implements Cloneable {
    private Long id;
    private int index;
    private int count;
    protected int start;
    protected int end;
    protected ArrayList<Object> values;
    protected boolean extended;
    private Map<Long, ClassInfo> nodeMap;
    private ClassInfo resolved;
    private String label2;

    /**
     * A class object becomes a ClassNode and an instance becomes a ValueArrayDump. Any other kind
     * falls through to PrimitiveArrayDump.
     */
    public static Node read(DataReader r, Map<Long, ClassInfo> ridMap) throws IOException {
        HeapObjectRef context = new HeapObjectRef();
        context.readFrom(r);
        Node node;
        TypeTag kind = context.getKind();
        if (kind == TypeTag.CONCRETE_CLASS) {
            node = new ClassNode(ridMap, context);
        } else if (kind == TypeTag.INSTANCE_OF_CLASS) {
            node = new ValueArrayDump(ridMap, context);
        } else {
            node = new PrimitiveArrayDump(ridMap, context);
        }
        node.readFrom(r);
        return node;
    }

    public Node(Map<Long, ClassInfo> ridMap, HeapObjectRef context) {
        super(context);
        this.nodeMap = ridMap;
        this.values = new ArrayList();
    }

    public abstract String describeMember(int index, ReferenceKind type);

    protected abstract void readBody(DataReader reader) throws IOException;

    public void setNodeMap(Map<Long, ClassInfo> nodeMap) {
        this.nodeMap = nodeMap;
    }

    public Long getObjectId() {
        return this.id;
    }

    /**
     * The lookup key is the inherited getId(), not the object id. A null result is not cached, so
     * a missed lookup is tried again on the next call.
     */
    public ClassInfo getClassInfo() {
        if (this.resolved == null) {
            this.resolved = this.nodeMap.get(this.getId());
        }
        return this.resolved;
    }

    public ArrayList getValues() {
        return this.values;
    }

    public int getStart() {
        return this.start;
    }

    public int getEnd() {
        return this.end;
    }

    public int getIndex() {
        return this.index;
    }

    public int getCount() {
        return this.count;
    }

    public boolean isExtended() {
        return this.extended;
    }

    public void writeTo(DataWriter w) throws IOException {
        w.writePointer(this.id);
    }

    /**
     * The second id is read and dropped so that index, count and the body stay aligned in the
     * stream. start and end come after the body, so readBody must consume exactly its own data.
     */
    public void readFrom(DataReader r) throws IOException {
        this.id = _Long.valueOf(r.readId());
        r.readId();
        this.index = r.readInt();
        this.count = r.readInt();
        this.readBody(r);
        this.start = r.readInt();
        this.end = r.readInt();
    }

    /**
     * Two nodes are equal only when super.equals also holds and the object ids match. hashCode
     * uses only the id, which stays consistent with that.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Node)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        Node node = (Node)o;
        return this.id.equals(node.id);
    }

    public int hashCode() {
        return this.id.hashCode();
    }

    public String getFullDescription() {
        // The type name: instances take their class name from the node map, arrays of objects
        // are "<class>[ ]" whatever their element class, the other kinds have fixed names.
        if (this.getKind() == TypeTag.INSTANCE_OF_CLASS) {
            ClassInfo classInfo = this.getClassInfo();
            return classInfo == null ? "<unknown class>" : classInfo.getDisplayName();
        }
        if (this.getKind() == TypeTag.OBJECT_ARRAY) {
            return "<class>[ ]";
        }
        return this.getName(null);
    }

    /**
     * values is copied into a new list so the clone and the original can change their values
     * separately. The elements themselves are shared.
     */
    public Object clone() throws CloneNotSupportedException {
        Node node = (Node)super.clone();
        node.values = new ArrayList<Object>(this.values);
        return node;
    }

    /**
     * Subclasses override this; a node with no such check counts as empty.
     */
    public boolean hasContent() {
        return false;
    }

    public String getLabel() {
        return this.label2;
    }

    /**
     * A null label becomes "". Any other label is cut to 30 characters plus "..." when longer,
     * then wrapped in double quotes. So a 35-character label becomes a quote, its first 30
     * characters, "..." and a closing quote.
     */
    public void setLabel(String label) {
        if (label == null) {
            this.label2 = "";
        } else {
            if (label.length() > 30) {
                label = String.valueOf(label.substring(0, 30));
                label = String.valueOf(String.valueOf(label)).concat(String.valueOf("..."));
            }
            this.label2 = String.valueOf(String.valueOf("\"")).concat(String.valueOf(String.valueOf(label)));
            this.label2 = String.valueOf(String.valueOf(this.label2)).concat(String.valueOf("\""));
        }
    }
}
