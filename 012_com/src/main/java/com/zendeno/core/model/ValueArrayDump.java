/*
 * Reads an instance's body as one values entry per field of its class, in the order given by
 * getAllFields. The stream holds a count and the reference IDs first, then a flag telling whether
 * primitive field values follow; describeMember uses the same field order to name a slot.
 */
package com.zendeno.core.model;

import com.zendeno.core.data.HeapObjectRef;
import com.zendeno.core.data.ReferenceKind;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.comm.DataReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.retrotranslator.runtime.java.lang._Long;

/**
 * An object dump of an instance, holding one element for each field of its class
 *
 */
public class ValueArrayDump extends Node {

    public ValueArrayDump(Map<Long,ClassInfo> classMap, HeapObjectRef heapItem) {
        super(classMap, heapItem);
    }

    /**
     * {@inheritDoc}
     */
    protected void readBody(DataReader i) throws IOException {
        int length = i.readInt();
        if (length < 0) {
            // A negative count is rejected with an IOException before any IDs are read.
            throw new IOException("invalid reference count " + length);
        }
        List<Long> references = new ArrayList<Long>();
        for (int j = 0; j < length; j++) {
            references.add(_Long.valueOf(i.readId()));
        }
        extended = i.readBoolean();

        // Each reference field takes the next ID in reading order, so fewer IDs than reference
        // fields would throw IndexOutOfBoundsException; primitive fields read their value only
        // when extended is set and hold null otherwise.
        int refIndex = 0;
        for(Iterator j = getClassInfo().getAllFields().iterator(); j.hasNext();) {
            FieldInfo field = (FieldInfo)j.next();
            if (field.isReference()) {
                values.add(references.get(refIndex++));
            }
            else if (extended) {
                values.add(field.readValue(i));
            }
            else {
                values.add(null);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasContent() {
        // refIndex advances for every field, so it is the field's position in values. Example:
        // fields (int a, Object b) give values [a or null, ID of b], and only index 1 is checked.
        int refIndex = 0;
        for(Iterator j = getClassInfo().getAllFields().iterator(); j.hasNext();) {
            FieldInfo field = (FieldInfo)j.next();
            if (field.isReference() && ((Long)values.get(refIndex)).longValue() != 0) {
                return true;
            }
            refIndex++;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public String describeMember(int idx, ReferenceKind type) {
        FieldInfo fieldInfo = (FieldInfo)getClassInfo().getAllFields().get(idx);
        return new StringBuffer().append(SignatureParser.getVerbose(fieldInfo.getSignature())).append(" ").
            append(fieldInfo.getName()).
            toString();
    }
}
