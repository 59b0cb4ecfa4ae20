/*
 * Reads a class object's heap node from the profiler stream and answers questions about it.
 * readBody fills the inherited values list with one entry per field of the resolved ClassInfo,
 * then reads method records, the stats node and interface references, in exactly that stream
 * order. hasContent scans all four for a nonzero id, and describeMember turns a reference kind and
 * field index into a label. The ClassInfo must be resolvable through the node map, with its field
 * list read, before readBody runs.
 */
package com.zendeno.core.model;

import com.zendeno.core.data.HeapObjectRef;
import com.zendeno.core.data.ReferenceKind;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.comm.DataReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class ClassNode
extends Node {
    private ArrayList<CounterRecord> methods = new ArrayList();
    private ArrayList<InterfaceReference> fields = new ArrayList();
    /**
     * A stats node with id 0 counts as absent; hasContent relies on that.
     */
    private DefaultTreeNode stats = new DefaultTreeNode();

    public ClassNode(Map<Long, ClassInfo> ridMap, HeapObjectRef context) {
        super(ridMap, context);
    }

    public ArrayList<InterfaceReference> getFields() {
        return this.fields;
    }

    public ArrayList<CounterRecord> getMethods() {
        return this.methods;
    }

    public DefaultTreeNode getStats() {
        return this.stats;
    }

    /**
     * The order must match the stream: ids and primitive values, methods, stats, then interface
     * references.
     */
    protected void readBody(DataReader r) throws IOException {
        this.readIds(r);
        this.readMethods(r);
        this.stats.readFrom(r);
        this.readFields(r);
    }

    private void readFields(DataReader r) throws IOException {
        int count = r.readInt();
        for (int i = 0; i < count; ++i) {
            InterfaceReference field = new InterfaceReference();
            field.readFrom(r);
            this.fields.add(field);
        }
    }

    private void readMethods(DataReader r) throws IOException {
        int count = r.readInt();
        for (int i = 0; i < count; ++i) {
            CounterRecord method = new CounterRecord();
            method.readFrom(r);
            this.methods.add(method);
        }
    }

    /**
     * The reference ids all come first, then the extended flag, then any primitive values in field
     * order. Each field takes one values slot, so values lines up index for index with
     * getFields(). Example: fields [int a, Object b, Object c] with 2 ids give [a's value or null,
     * id0, id1]. The id count must cover every reference field, or the array index fails.
     */
    private void readIds(DataReader r) throws IOException {
        int count = r.readInt();
        Long[] ids = new Long[count];
        for (int i = 0; i < count; ++i) {
            ids[i] = _Long.valueOf(r.readId());
        }
        // Without the extended flag, no primitive values follow and their slots hold null.
        this.extended = r.readBoolean();
        int refIndex = 0;
        for (FieldInfo field : this.getClassInfo().getFields()) {
            if (field.isReference()) {
                this.values.add(ids[refIndex++]);
                continue;
            }
            if (this.extended) {
                this.values.add(field.readValue(r));
                continue;
            }
            this.values.add(null);
        }
    }

    /**
     * refIndex walks every field, not only references, because values is indexed by field
     * position. Any nonzero id means the node has something to expand.
     */
    public boolean hasContent() {
        if (this.stats.getId() != 0L) {
            return true;
        }
        int refIndex = 0;
        for (FieldInfo field : this.getClassInfo().getFields()) {
            if (field.isReference() && (Long)this.values.get(refIndex) != 0L) {
                return true;
            }
            ++refIndex;
        }
        for (CounterRecord method : this.methods) {
            if (method.getId() == 0L) continue;
            return true;
        }
        for (InterfaceReference field : this.fields) {
            if (field.getId() == 0L) continue;
            return true;
        }
        return false;
    }

    /**
     * refIndex is a field position here, and it matters only for static fields. Other kinds get a
     * fixed label, or null if none applies.
     */
    public String describeMember(int refIndex, ReferenceKind context) {
        if (context == ReferenceKind.INTERFACES) {
            return "implemented interface";
        }
        if (context == ReferenceKind.CLASS_LOADER) {
            return "classloader";
        }
        if (context == ReferenceKind.CONSTANT) {
            return "constant";
        }
        if (context == ReferenceKind.STATIC_FIELD) {
            // For example, an int field "count" gives "static " plus SignatureParser's verbose
            // signature plus " count".
            FieldInfo field = this.getClassInfo().getFields().get(refIndex);
            String t = SignatureParser.getVerbose(field.getSignature());
            return "static ".concat(String.valueOf(String.valueOf(t))).concat(" ").concat(String.valueOf(String.valueOf(field.getName())));
        }
        return null;
    }
}
