/*
 * Represents one class object of a heap dump. It adds interface references, field references, a
 * loader reference and static field values to the generic heap item, keeping the values in data in
 * the order of the class record's static fields. The reading constructor and writeTo use the same
 * field order, and non-reference static values are carried only when the access includes all data.
 * visitReferences, addReferencesTo and updateToIndex walk the static reference fields, field refs,
 * interface refs and loader to visit, match or translate ids, and each prints any
 * IndexOutOfBoundsException instead of passing it on.
 */
package com.zendeno.core.model;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.comm.CommMessage;
import com.zendeno.core.heap.HeapAccess;
import com.zendeno.core.heap.HeapVisitor;
import com.zendeno.core.store.base.maps.IdNameMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class ClassInfo extends HeapItemDump {
    protected ArrayList<InterfaceRef> interfaceRefs;
    /**
     * Read from the stream in order; addReferencesTo reports matches in this list as CONSTANT
     * paths, using the list index.
     */
    protected ArrayList<FlaggedItem> fieldRefs;
    protected LoaderRef loaderRef;

    /**
     * Shared labels that findReferenceExt returns for the fixed reference kinds, so those calls
     * create no new label.
     */
    private static final SortableLabel constantLabel = new SortableLabel("constant");
    private static final SortableLabel classLoaderLabel = new SortableLabel("classloader");
    private static final SortableLabel superclassLabel = new SortableLabel("superclass");
    private static final SortableLabel interfacesLabel = new SortableLabel("implements interface");

    /**
     * Starts with empty reference lists and a fresh loader reference, so the reading constructor
     * can fill them; the kind is fixed to CONCRETE_CLASS.
     */
    protected ClassInfo(IdNameMap<CallNodeData> classTable) {
        super(classTable, null);

        setKind(ObjectKind.CONCRETE_CLASS);
        fieldRefs = new ArrayList<FlaggedItem>();
        interfaceRefs = new ArrayList<InterfaceRef>();
        loaderRef = new LoaderRef();
    }

    /**
     * The order of reads here must match writeTo exactly, or every later value is taken from the
     * wrong position.
     */
    public ClassInfo(IdNameMap<CallNodeData> classTable, HeapAccess access, ProfilerDataInput in) throws IOException {
        this(classTable);

        fromStream  = true;
        // The id is mapped through access.lookupId, while classId is kept as read until
        // updateToIndex translates it.
        id          = access.lookupId(in.readVarLong());
        classId     = in.readVarLong();
        totalSize   = in.readVarLong();
        shallowSize = in.readInt();
        instanceCount = in.readInt();
        retainedSize = in.readLong();

        loaderRef.readFrom(in);
    
        int nif = in.readInt();
        for (int i = 0; i < nif; i++) {
            InterfaceRef ref = new InterfaceRef();
            ref.readFrom(in);
            interfaceRefs.add(ref);
        }

        int nfr = in.readInt();
        for (int i = 0; i < nfr; i++) {
            FlaggedItem ref = new FlaggedItem();
            ref.readFrom(in);
            fieldRefs.add(ref);
        }

        // Static values follow in the order of the class record's static fields. When the flag is
        // false, only reference fields have a value in the stream and every other slot gets null,
        // which keeps data indexed by static-field position.
        dataIncluded = in.readBoolean();
        for (int i = 0; i < getClassDesc().getStaticFields().size(); i++) {
            FieldInfo field = getClassDesc().getStaticFields().get(i);
            if (!dataIncluded && !field.isReference()) {
                data.add(null);
            } else {
                data.add(field.readValue(in));
            }
        }
        // addReferencesTo later uses this stream to reach the heap's object map when checking the
        // superclass.
        stream = access.getStream();
    }

    /**
     * Writes the layout the reading constructor expects; the flag written is
     * access.includesAllData(), which decides for both sides which static values are present.
     */
    public void writeTo(HeapAccess access, CommMessage out) throws IOException {
        out.writeVarLong(access.encodeId(id));
        out.writeVarLong(classId);
        out.writeVarLong(totalSize);
        out.writeInt(shallowSize);        
        out.writeInt(instanceCount);
        out.writeLong(retainedSize);

        loaderRef.writeTo(out);
        out.writeInt(interfaceRefs.size());
        for (InterfaceRef ref: interfaceRefs) {
            ref.writeTo(out);
        }

        out.writeInt(fieldRefs.size());
        for (FlaggedItem ref: fieldRefs) {
            ref.writeTo(out);
        }

        out.writeBoolean(access.includesAllData());
        for (int i = 0; i < getClassDesc().getStaticFields().size(); i++) {
            FieldInfo field = getClassDesc().getStaticFields().get(i);
            if (access.includesAllData() || field.isReference()) {
                field.writeValue(out, data.get(i));
            }
        }
    }

    /**
     * Items of this type are built by the stream constructor, not through the generic readData
     * path, which raises UnsupportedOperationException.
     */
    @Override
    protected void readData(ProfilerDataInput in) throws IOException {
        throw new UnsupportedOperationException();    
    }

    @Override
    public void dumpTo(HeapAccess access, HeapVisitor visitor, boolean isFilteredDump) throws IOException {
        throw new UnsupportedOperationException();    
    }

    public ArrayList<InterfaceRef> getInterfaceRefs() {
        return interfaceRefs;
    }

    public ArrayList<FlaggedItem> getFieldRefs() {
        return fieldRefs;
    }
    
    public LoaderRef getLoaderRef() {
        return loaderRef;
    }
    
    /**
     * Returns true as soon as any outgoing id is non-zero, checking the loader, then the static
     * reference fields, field refs and interface refs; it returns false only when all of them are
     * zero.
     */
    @Override
    public boolean isLeaf() {
        if (loaderRef != null && loaderRef.getId() != 0)
            return true;

        int i = 0;
        for (FieldInfo field : getClassDesc().getStaticFields()) {
            if (field.isReference() && (Long)data.get(i) != 0) {
                return true;
            }
            i++;
        }

        for (FlaggedItem ref : fieldRefs) {
            if (ref.getId() != 0)
                return true;
        }

        for (InterfaceRef ref : interfaceRefs) {
            if (ref.getId() != 0)
                return true;
        }

        return false;
    }

    @Override
    public String getRefName(ReferencePath refPath) {
        RefType index = refPath.getKind();
        switch (index) {
            case CONSTANT:
                return "constant";
            
            case CLASS_LOADER:
                return "classloader";

            case SUPERCLASS:
                return "superclass";

            case INTERFACES:
                return "implemented interface";

            case STATIC_FIELD:
                FieldInfo field = getClassDesc().getStaticFields().get(refPath.getIndex());
                return "<html>" + "static " + SignatureParser.getVerbose(field.getDescriptor()) + " <b>" + field.getName() + "</b>";
        }
        return null;
    }

    @Override
    public SortableLabel findReference(ReferencePath referencePath, boolean describeRef) {
        RefType index = referencePath.getKind();
        switch (index) {
            case CONSTANT:
                return new SortableLabel(RefType.CONSTANT.toString(), "constant of " + classLabel());

            case CLASS_LOADER:
                return new SortableLabel(RefType.CLASS_LOADER.toString(), "classloader " + classLabel());

            case SUPERCLASS:
                return new SortableLabel(RefType.SUPERCLASS.toString(), "superclass " + classLabel());

            case INTERFACES:
                return new SortableLabel(RefType.INTERFACES.toString(), "implements interface " + classLabel());

            case STATIC_FIELD:
                FieldInfo fig = getClassDesc().getStaticFields().get(referencePath.getIndex());
                return new SortableLabel(fig.getName(), "static {" + fig.getName() + ":bold} of " + classLabel());

        }
        return null;
    }
    
    /**
     * Uses the display type, so an array class shows as, for example, "int[ ]" instead of "[I".
     */
    private String classLabel() {
        return "class " + getClassDesc().getDisplayType();
    }

    @Override
    public SortableLabel findReferenceExt(ReferencePath referencePath, boolean describeRef, boolean refToString) {
        RefType index = referencePath.getKind();
        switch (index) {
            case CONSTANT:
                return constantLabel;

            case CLASS_LOADER:
                return classLoaderLabel;

            case SUPERCLASS:
                return superclassLabel;

            case INTERFACES:
                return interfacesLabel;

            case STATIC_FIELD:
                String fn = getClassDesc().getStaticFields().get(referencePath.getIndex()).getName();
                return new SortableLabel(fn, "static {" + fn + ":bold}");

        }
        return null;
    }
    
    @Override
    public String getReferenceLabel(boolean describeRef) {
        return "class {" + getClassDesc().getDisplayType() + ":bold}";
    }

    @Override
    public Object clone() {
        ClassInfo clone = (ClassInfo) super.clone();

        clone.fieldRefs         = new ArrayList<FlaggedItem>(fieldRefs);        
        clone.interfaceRefs     = new ArrayList<InterfaceRef>(interfaceRefs);
        clone.loaderRef         = new LoaderRef(loaderRef.getId());

        return clone;
    }

    
    @Override
    public ArrayList<Object> getData() {
        ArrayList<Object> data = super.getData();
        if (data == null) {
            data = new ArrayList<Object>();
        }
        while (data.size() < getClassDesc().getStaticFields().size()) {
            data.add(null);
        }
        this.data = data;
        return data;
    }

    /**
     * Visits this object first, then each non-null static reference value, each field ref and
     * interface ref with a non-null id, and finally the loader; an index error from data or the
     * lists is printed and ends the walk early.
     */
    public void visitReferences(HeapVisitor visitor) throws IOException {
        ArrayList<Object> data = getData();
        try {
            visitor.visitObject(this, -1);

            for (int i = 0; i < getClassDesc().getStaticFields().size(); i++) {
                FieldInfo field = getClassDesc().getStaticFields().get(i);
                if (field.isReference()) {
                    Long refId = (Long)data.get(i);
                    if (refId != null) {
                        visitor.visitRef(this, refId, false, -1);
                    }
                }
            }

            for (int i = 0; i < getFieldRefs().size(); i++) {
                IdentifiedObject ref = getFieldRefs().get(i);
                if (ref != null && ref.getId() != null) {
                    visitor.visitRef(this, ref.getId(), false, -1);
                }
            }

            for (int i = 0; i < getInterfaceRefs().size(); i++) {
                IdentifiedObject ref = getInterfaceRefs().get(i);
                if (ref != null && ref.getId() != null) {
                    visitor.visitRef(this, ref.getId(), false, -1);
                }
            }

            // Unlike the other groups, the loader is visited without a null or zero check.
            visitor.visitRef(this, getLoaderRef().getId(), false, -1);
        } catch (IndexOutOfBoundsException e) {
            System.err.println("ClassDump.visitReferences: " + e);
        }
    }

    /**
     * Adds one path for each place that holds tagetId: static reference fields (by field index),
     * field refs as CONSTANT, interface refs, the loader (index 0) and the superclass.
     */
    public void addReferencesTo(long tagetId, Collection<ContextualPath> paths) {
        try {
            ArrayList<Object> data = getData();
    
            for (int i = 0; i < getClassDesc().getStaticFields().size(); i++) {
                FieldInfo field = getClassDesc().getStaticFields().get(i);
                if (field.isReference()) {
                    long refId = (Long) data.get(i);
                    if (refId == tagetId) {
                        paths.add(new ContextualPath(RefType.STATIC_FIELD, id, i, this));
                    }
                }
            }
    
            for (int i = 0; i < getFieldRefs().size(); i++) {
                IdentifiedObject ref = getFieldRefs().get(i);
                if (ref != null && ref.getId() == tagetId) {
                    paths.add(new ContextualPath(RefType.CONSTANT, id, i, this));
                }
            }
    
            for (int i = 0; i < getInterfaceRefs().size(); i++) {
                IdentifiedObject ref = getInterfaceRefs().get(i);
                if (ref != null && ref.getId() == tagetId) {
                    paths.add(new ContextualPath(RefType.INTERFACES, id, i, this));
                }
            }
    
            if (getLoaderRef() != null && getLoaderRef().getId() == tagetId) {
                paths.add(new ContextualPath(RefType.CLASS_LOADER, id, 0, this));
            }
    
            if (getClassDesc().getSuperclass() != null) {
                // The superclass is a class record, so its class object is looked up in the heap's
                // object map and compared by object id.
                ClassInfo supDump = (ClassInfo) stream.getHeap().getObjectMap().get(getClassDesc().getSuperclass());
                if (supDump != null && supDump.getObjectId() == tagetId) {
                    paths.add(new ContextualPath(RefType.SUPERCLASS, id, 0, this));
                }
            }
        } catch (IndexOutOfBoundsException e) {
            System.err.println("ClassDump.addReferencesTo: " + e);
        }
    }

    @Override
    public boolean hasOutgoingReferences() {
        return true;
    }
    
    /**
     * Rewrites classId and every stored reference id in place through access.translateId and
     * returns this same object.
     */
    public HeapItemDump updateToIndex(HeapAccess access) throws IOException {
        classId = access.translateId(classId);

        try {
            ArrayList<Object> data = getData();
            for (int i = 0; i < getClassDesc().getStaticFields().size(); i++) {
                FieldInfo field = getClassDesc().getStaticFields().get(i);
                if (field.isReference()) {
                    // Only reference slots are translated; primitive static values stay as they
                    // are.
                    data.set(i, (long) access.translateId((Long)data.get(i)));
                }
            }
    
            for (int i = 0; i < getFieldRefs().size(); i++) {
                IdentifiedObject ref = getFieldRefs().get(i);
                if (ref != null) {
                    ref.setId(access.translateId(ref.getId()));
                }
            }
    
            for (int i = 0; i < getInterfaceRefs().size(); i++) {
                IdentifiedObject ref = getInterfaceRefs().get(i);
                if (ref != null) {
                    ref.setId(access.translateId(ref.getId()));
                }
            }
    
            if (getLoaderRef() != null) {
                getLoaderRef().setId(access.translateId(getLoaderRef().getId()));
            }
        } catch (IndexOutOfBoundsException e) {
            System.err.println("ClassDump.updateToIndex: " + e);
        }
        
        return this;
    }
}
