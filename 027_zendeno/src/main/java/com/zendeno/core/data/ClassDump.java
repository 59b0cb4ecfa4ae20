/*
 * Represents a class object in a heap dump, whose outgoing references fall into four groups.
 * Static field values sit in the inherited references list at the same index as the resolved
 * class's static fields. Entries in methods are reported as CONSTANT, entries in fields as
 * INTERFACES, and classRef as CLASS_LOADER. visitReferences and collectRefs walk these groups in
 * the same order, and the describe and format methods turn a reference's kind and index back into
 * text.
 */
package com.zendeno.core.data;

import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.util.collections.index.HeapIndex;
import com.zendeno.core.data2.records.ItemVisitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class ClassDump extends HeapItemDump {
    protected ArrayList<LongRecord> methods;
    protected ArrayList<ValueHolder> fields;
    protected ValueHolder classRef;

    /**
     * Every instance is tagged CONCRETE_CLASS and starts with empty lists and an empty classRef
     * holder, so the later loops never see null lists.
     */
    public ClassDump(HeapIndex<ClassData> dataIndex, HeapObjectRef objectRef) {
        super(dataIndex, objectRef);
        setKind(TypeTag.CONCRETE_CLASS);

        methods = new ArrayList<LongRecord>();
        fields = new ArrayList<ValueHolder>();
        classRef = new ValueHolder();
    }

    public ArrayList<ValueHolder> getFields() {
        return fields;
    }

    public ArrayList<LongRecord> getMethods() {
        return methods;
    }

    public ValueHolder getClassRef() {
        return classRef;
    }

    /**
     * True as soon as any reference is nonzero. The static scan unboxes the references entry at
     * each object-typed static field index, so those entries must already hold a Long.
     */
    public boolean isExpandable() {
        if (classRef != null && classRef.getValue() != 0) {
            return true;
        }

        int index = 0;
        for (FieldInfo fieldInfo : resolveClassDesc().getStaticFields()) {
            if (fieldInfo.isObjectType() && ((Long) references.get(index)).longValue() != 0) {
                return true;
            }
            index++;
		}
		
		for (LongRecord method : methods) {
			if (method.getValue() != 0) {
                return true;
            }
        }

        for (ValueHolder field : fields) {
            if (field.getValue() != 0) {
                return true;
            }
		}
		
		return false;
	}
	
	/**
	 * For STATIC_FIELD, the reference index selects the static field of the resolved class, and
	 * the result is an HTML label that includes the verbose type. Kinds not listed here return
	 * null.
	 */
	public String describeFor(HeapRef heapRef) {
		switch (heapRef.getKind()) {
		case CLASS_LOADER:
			return "classloader";
		case CONSTANT:
			return "constant";
		case STATIC_FIELD:
			FieldInfo fieldInfo = resolveClassDesc().getStaticFields().get(heapRef.getIndex());
			return "<html>static " + SignatureParser.getVerbose(fieldInfo.getSignature()) + " <b>" + fieldInfo.getName() + "</b>";
		case INTERFACES:
			return "implemented interface";
		default:
			return null;
		}
	}
	
	/**
	 * Same kinds as describeFor, but the text names the owning class and marks the field name with
	 * the same {name:bold} markup that formatKind uses.
	 */
	public String formatValue(HeapRef heapRef, boolean good) {
		switch (heapRef.getKind()) {
		case CLASS_LOADER:
			return "classloader " + describeClass();
		case CONSTANT:
			return "constant of " + describeClass();
		case STATIC_FIELD:	
			FieldInfo fieldInfo = resolveClassDesc().getStaticFields().get(heapRef.getIndex());
			return "static {" + fieldInfo.getName() + ":bold} of " + describeClass();
		case INTERFACES:
			return "implements interface " + describeClass();
		default:
			return null;
		}
	}

	private String describeClass() {
		return "class " + resolveClassDesc().getDisplayName();
	}

	public String formatReference(HeapRef heapRef, boolean good, boolean escapeHTML) {
		switch (heapRef.getKind()) {
		case CLASS_LOADER:
			return "classloader";
		case CONSTANT:
			return "constant";
		case STATIC_FIELD:
			FieldInfo fieldInfo = resolveClassDesc().getStaticFields().get(heapRef.getIndex());
			return "static {" + fieldInfo.getName() + ":bold}";
		case INTERFACES:
			return "implements interface";
		default:
			return null;
		}
	}

    public String formatKind(boolean good) {
        return "class {" + resolveClassDesc().getDisplayName() + ":bold}";
    }

    /**
     * The lists are copied, so adding or removing entries in the clone leaves the original's lists
     * unchanged, though both lists still hold the same element objects.
     */
    public Object clone() throws CloneNotSupportedException {
        ClassDump result = (ClassDump) super.clone();
        result.methods = new ArrayList<LongRecord>(methods);
        result.fields = new ArrayList<ValueHolder>(fields);
        return result;
    }

    @Override
    public boolean hasOutgoingReferences() {
        return true;
    }
    
    /**
     * Pads the list with nulls until it has one slot per static field and stores it back into
     * references, so index lookups by static field position stay in range. For example, three
     * static fields and one existing entry add two nulls.
     */
    public ArrayList<Object> getReferences() {
    	ArrayList<Object> result = super.getReferences();
    	
    	if (result == null) {
    		result = new ArrayList<Object>();
    	}
    	
    	// one slot per static field
    	while (result.size() < resolveClassDesc().getStaticFields().size()) {
    		result.add(null);
    	}
    	
    	references = result;
    	
    	return result;
    }

    /**
     * Visits static object fields first, then methods, fields and finally classRef, which is
     * visited without a null check. Null static slots are skipped. An index error is logged, and
     * the remaining groups are then not visited.
     */
    public void visitReferences(ItemVisitor itemVisitor) throws IOException {
		ArrayList<Object> refs = getReferences();
        
        try {
    		for (int i = 0; i < resolveClassDesc().getStaticFields().size(); i++) {
    			if (resolveClassDesc().getStaticFields().get(i).isObjectType()) {
    				Long objectId = (Long) refs.get(i);
    				if (objectId != null) {
    					itemVisitor.visitItem(this, objectId, false);
    				}
    			}
    		}

    		for (int i = 0; i < getMethods().size(); i++) {
    			ValueHolder vh = getMethods().get(i);
    			if (vh != null && vh.getValue() != null) {
    				itemVisitor.visitItem(this, vh.getValue(), false);
    			}
    		}
    		
    		for (int i = 0; i < getFields().size(); i++) {
    			ValueHolder vh = getFields().get(i);
    			if (vh != null && vh.getValue() != null) {
    				itemVisitor.visitItem(this, vh.getValue(), false);
    			}
    		}

    		itemVisitor.visitItem(this, getClassRef().getValue(), false);
		} catch (IndexOutOfBoundsException e) {
			System.err.println("ClassDump.visitReferences: " + e);
		}
	}

	/**
	 * Adds one ExtendedHeapRef for each slot that holds objectId, using the slot's position as the
	 * index, so the formatters can later find the static field again. The comparisons unbox the
	 * stored Long values. An index error is logged, and the remaining groups are then not checked.
	 */
	public void collectRefs(long objectId, List<ExtendedHeapRef> refs) {
        try {
            ArrayList<Object> references = getReferences();

    		for (int i = 0; i < resolveClassDesc().getStaticFields().size(); i++) {
    			if (resolveClassDesc().getStaticFields().get(i).isObjectType() && ((Long) references.get(i)).longValue() == objectId) {
    				refs.add(new ExtendedHeapRef(ReferenceKind.STATIC_FIELD, id, i, this));
    			}
    		}

    		for (int i = 0; i < getMethods().size(); i++) {
    			ValueHolder vh = getMethods().get(i);
    			if (vh != null && vh.getValue() == objectId) {
    				refs.add(new ExtendedHeapRef(ReferenceKind.CONSTANT, id, i, this));
    			}
    		}

    		for (int i = 0; i < getFields().size(); i++) {
    			ValueHolder vh = getFields().get(i);
    			if (vh != null && vh.getValue() == objectId) {
    				refs.add(new ExtendedHeapRef(ReferenceKind.INTERFACES, id, i, this));
    			}
    		}

            if (getClassRef() != null && getClassRef().getValue() == objectId) {
    			refs.add(new ExtendedHeapRef(ReferenceKind.CLASS_LOADER, id, 0, this));
    		}
		} catch (IndexOutOfBoundsException e) {
			System.err.println("ClassDump.addReferencesTo: " + e);
		}
	}
}
