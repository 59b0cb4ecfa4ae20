/*
 * Models one class entry of a heap dump, covering its static field values, constant pool entries,
 * implemented interfaces, class loader and superclass as outgoing references. The reading
 * constructor decodes the entry from a DataReader, and write encodes it again in the same field
 * order. The inherited references list takes one of two layouts. When the class info carries
 * static field descriptors, the list is indexed by static field position; otherwise it is a flat
 * list of raw Long ids. getReferences pads that list, and the describe, visit, collect and rewrite
 * methods all read it by index.
 */
package com.zendeno.core.model;

import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectHeader;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Heap dump record of a class with its static field, constant, interface and class loader references.
 */
public class ClassDump extends HeapItemDump {
    /**
     * Holds ConstantReference elements, in the order they were read.
     */
    protected ArrayList constantRefs;
    /**
     * Holds DefaultNode elements, one per implemented interface.
     */
    protected ArrayList interfaceRefs;
    protected ClassReference classLoaderRef;
    /**
     * Read from the stream and written back unchanged; nothing else in this class uses this value
     * or idIndex.
     */
    private int classIndex;
    private int idIndex;

    /**
     * These shared Label instances are what referenceStyle returns for the fixed reference kinds.
     */
    private static final Label constantLabel = new Label("constant");
    private static final Label classLoaderLabel = new Label("classloader");
    private static final Label superclassLabel = new Label("superclass");
    private static final Label interfacesLabel = new Label("implements interface");
    private static final Label staticFieldLabel = new Label("static field");

    /**
     * Starts with empty lists and a blank class loader reference, so the reading constructor can
     * fill them in and the getters never return null.
     */
    protected ClassDump(ClassLookup classTypes) {
        super(classTypes, null);
        setType(HeapItemType.CONCRETE_CLASS);
        constantRefs = new ArrayList();
        interfaceRefs = new ArrayList();
        classLoaderRef = new ClassReference();
    }

    /**
     * Field order must stay exactly in step with write: class id, id, retained size, the two ints,
     * retained offset, class loader, interfaces, constants, then static fields.
     */
    public ClassDump(ClassLookup classNameMap, HeapAnalysis analysis, DataReader reader, int version) throws IOException {
        this(classNameMap);

        loaded = true;
        // The raw class address is mapped through the analysis on read, and write reverses it with
        // unmapAddress.
        classId = analysis.mapAddress(reader.readPackedLong());
        id = reader.readPackedLong();

        retainedSizeValue = reader.readPackedLong();
        classIndex = reader.readInt();
        idIndex = reader.readInt();
        retainedOffset = reader.readLong();

        // The stream version is passed on to each nested record so that it can decode its own
        // layout.
        classLoaderRef.readFields(reader, version);

        // Each of the three lists is preceded by an int count. A count of zero adds nothing.
        int referenceCount = reader.readInt();
        for (int i = 0; i < referenceCount; i++) {
            DefaultNode defaultNode = new DefaultNode();
            defaultNode.readFields(reader, version);
            interfaceRefs.add(defaultNode);
        }

        referenceCount = reader.readInt();
        for (int i = 0; i < referenceCount; i++) {
            ConstantReference constantReference = new ConstantReference();
            constantReference.readFields(reader, version);
            constantRefs.add(constantReference);
        }

        // The static field count is read first, and the class info's state decides how the rest of
        // the record is parsed. Because write tests the same condition, a reader must see the same
        // static field state the writer had.
        referenceCount = reader.readInt();
        if (getClassInfo().getStaticFields() != null) {
            ArrayList fieldDescriptors = new ArrayList();
            for (int i = 0; i < referenceCount; i++) {
                HeapFieldDescriptor fieldDescriptor = new HeapFieldDescriptor(getClassInfo(), reader);
                fieldDescriptors.add(fieldDescriptor);
            }

            // Replaces the class info's static field list in place with the fields in stream
            // order, so later lookups by index, such as in describeReference, line up with the
            // references list.
            getClassInfo().getStaticFields().clear();
            getClassInfo().getStaticFields().addAll(fieldDescriptors);

            // When this flag is set, every field carries a presence boolean. When it is clear,
            // only object-type fields do. Skipped fields still get a null so that list index i
            // stays field i.
            marked = reader.readBoolean();
            for (Object element : fieldDescriptors) {
                HeapFieldDescriptor fieldDescriptor = (HeapFieldDescriptor) element;
                if (marked || fieldDescriptor.isObjectType()) {
                    boolean hasValue = reader.readBoolean();
                    if (hasValue) {
                        Object obj = fieldDescriptor.readValue(reader);
                        references.add(obj);
                    } else {
                        references.add(null);
                    }
                } else {
                    references.add(null);
                }
            }
        } else {
            // With no field descriptors, every reference is a bare packed long and nothing is
            // marked.
            marked = false;
            for (int i = 0; i < referenceCount; i++) {
                references.add(Long.valueOf(reader.readPackedLong()));
            }
        }

        // Kept so that addReferencesTo can reach the analysis through stream.getAnalysis() to
        // resolve the superclass.
        stream = analysis.getObjectStore();
    }

    /**
     * Encodes the entry in the order the reading constructor decodes it.
     */
    public void write(HeapAnalysis analysis, DataWriter writer) throws IOException {
        writer.writePackedLong(analysis.unmapAddress(classId));
        writer.writePackedLong(id);

        writer.writePackedLong(retainedSizeValue);
        writer.writeInt(classIndex);
        writer.writeInt(idIndex);
        writer.writeLong(retainedOffset);

        // Nested records are always written with the fixed version 38, whatever version they were
        // read with.
        classLoaderRef.writeFields(writer, 38);

        writer.writeInt(interfaceRefs.size());
        for (Object element : interfaceRefs) {
            DefaultNode defaultNode = (DefaultNode) element;
            defaultNode.writeFields(writer, 38);
        }

        writer.writeInt(constantRefs.size());
        for (Object element : constantRefs) {
            ConstantReference constantReference = (ConstantReference) element;
            constantReference.writeFields(writer, 38);
        }

        // Without descriptors, every references entry is cast to Long and written as a packed
        // long.
        if (getClassInfo().getStaticFields() == null) {
            writer.writeInt(references.size());
            for (int i = 0; i < references.size(); i++) {
                writer.writePackedLong(((Long) references.get(i)).longValue());
            }
        } else {
            ArrayList fieldDescriptors = new ArrayList(getClassInfo().getStaticFields());
            writer.writeInt(fieldDescriptors.size());
            for (Object field : fieldDescriptors) {
                HeapFieldDescriptor fieldDescriptor = (HeapFieldDescriptor) field;
                fieldDescriptor.writeTo(writer);
            }

            // The flag records analysis.isEager(), not the marked value that was read. With eager
            // off, primitive fields are written with no presence byte, and the reader fills in
            // null for them.
            writer.writeBoolean(analysis.isEager());
            for (int i = 0; i < fieldDescriptors.size(); i++) {
                HeapFieldDescriptor fieldDescriptor = (HeapFieldDescriptor) fieldDescriptors.get(i);
                if (analysis.isEager() || fieldDescriptor.isObjectType()) {
                    // A value is written only when the slot exists and the descriptor accepts it.
                    // Otherwise false is written, which the reader turns back into null.
                    boolean haveValue = references.size() > i && fieldDescriptor.matchesValue(references.get(i));
                    if (haveValue) {
                        writer.writeBoolean(true);
                        fieldDescriptor.writeValue(writer, references.get(i));
                    } else {
                        writer.writeBoolean(false);
                    }
                }
            }
        }
    }

    /**
     * Entries of this type are built only through the reading constructor, so the generic body
     * path throws.
     */
    @Override
    protected void readBody(DataReader reader, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void loadValues(HeapAnalysis analysis, ObjectSink sink, boolean providesValues, ObjectHeader childToIgnore) throws IOException {
        throw new UnsupportedOperationException();
    }

    public ArrayList getInterfaceRefs() {
        return interfaceRefs;
    }

    public ArrayList getConstantRefs() {
        return constantRefs;
    }

    public ClassReference getClassLoaderRef() {
        return classLoaderRef;
    }

    /**
     * Returns true as soon as any reference holds an id other than -1, checking the class loader
     * first, then object-type static fields, constants and interfaces. The superclass is not
     * checked.
     */
    public boolean hasDefinedValues() {
        if (classLoaderRef != null && classLoaderRef.getId().longValue() != -1L) {
            return true;
        }

        int index = 0;
        ArrayList staticFields = getClassInfo().getStaticFields();
        // Without descriptors, any non-empty flat list counts, whatever ids it holds.
        if (staticFields == null) {
            return (references != null) && references.size() > 0;
        }

        for (Object element : staticFields) {
            HeapFieldDescriptor fieldDescriptor = (HeapFieldDescriptor) element;
            // The index follows static field order, so each entry is cast to Long and compared
            // against -1.
            if (fieldDescriptor.isObjectType() && ((Long) references.get(index)).longValue() != -1L) {
                return true;
            }
            index++;
        }

        for (Object element : constantRefs) {
            ConstantReference constantReference = (ConstantReference) element;
            if (constantReference.getId().longValue() != -1L) {
                return true;
            }
        }

        for (Object element : interfaceRefs) {
            DefaultNode defaultNode = (DefaultNode) element;
            if (defaultNode.getId().longValue() != -1L) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String describeReference(ReferenceDescriptor referenceDescriptor) {
        ReferenceKind referenceKind = referenceDescriptor.getType();
        switch (referenceKind) {
            case CONSTANT :
                return "constant";
            case CLASS_LOADER :
                return "classloader";
            case SUPERCLASS :
                return "superclass";
            case INTERFACES :
                return "implemented interface";
            case STATIC_FIELD :
                ArrayList fields = getClassInfo().getStaticFields();
                if (fields == null) {
                    return "class reference";
                } else {
                    HeapFieldDescriptor fieldDescriptor = (HeapFieldDescriptor) fields.get(referenceDescriptor.getIndex());
                    return "<html>static " + SignatureParser.getVerbose(fieldDescriptor.getSignature()) + " <b>" + fieldDescriptor.getName() + "</b>";
                }
        }
        return null;
    }

    @Override
    public Label referenceLabel(ReferenceDescriptor referenceDescriptor, boolean includeLabel) {
        ReferenceKind referenceKind = referenceDescriptor.getType();
        switch (referenceKind) {
            case CONSTANT :
                return new Label(ReferenceKind.CONSTANT.toString(), "constant of " + describeClass());
            case CLASS_LOADER :
                return new Label(ReferenceKind.CLASS_LOADER.toString(), "classloader " + describeClass());
            case SUPERCLASS :
                return new Label(ReferenceKind.SUPERCLASS.toString(), "superclass " + describeClass());
            case INTERFACES :
                return new Label(ReferenceKind.INTERFACES.toString(), "implements interface " + describeClass());
            case STATIC_FIELD :
                ArrayList fields = getClassInfo().getStaticFields();
                if (fields == null) {
                    return new Label(ReferenceKind.STATIC_FIELD.toString(), "static field of " + describeClass());
                } else {
                    HeapFieldDescriptor fieldDescriptor = (HeapFieldDescriptor) fields.get(referenceDescriptor.getIndex());
                    return new Label(fieldDescriptor.getName(), "static {" + fieldDescriptor.getName() + ":bold} of " + describeClass());
                }
        }
        return null;
    }

    private String describeClass() {
        return "class " + getClassInfo().getDisplayName();
    }

    @Override
    public Label referenceStyle(ReferenceDescriptor referenceDescriptor, boolean includeStyle, boolean isVisible) {
        ReferenceKind referenceKind = referenceDescriptor.getType();
        switch (referenceKind) {
            case CONSTANT :
                return constantLabel;
            case CLASS_LOADER :
                return classLoaderLabel;
            case SUPERCLASS :
                return superclassLabel;
            case INTERFACES :
                return interfacesLabel;
            case STATIC_FIELD :
                ArrayList fields = getClassInfo().getStaticFields();
                if (fields == null) {
                    return staticFieldLabel;
                } else {
                    HeapFieldDescriptor fieldDescriptor = (HeapFieldDescriptor) fields.get(referenceDescriptor.getIndex());
                    String fieldName = fieldDescriptor.getName();
                    return new Label(fieldName, "static {" + fieldName + ":bold}");
                }
        }
        return null;
    }

    @Override
    public String getTitle(boolean includeDefaultStyle) {
        return "class {" + getClassInfo().getDisplayName() + ":bold}";
    }

    @Override
    public Object clone() {
        ClassDump classDump = (ClassDump) super.clone();
        classDump.constantRefs = new ArrayList(constantRefs);
        classDump.interfaceRefs = new ArrayList(interfaceRefs);
        classDump.classLoaderRef = new ClassReference(classLoaderRef.getId());
        return classDump;
    }

    @Override
    public ArrayList getReferences() {
        ArrayList list = super.getReferences();
        if (list == null) {
            list = new ArrayList();
        }

        ArrayList fieldDescriptors = getClassInfo().getStaticFields();
        if (fieldDescriptors != null) {
            while (list.size() < fieldDescriptors.size()) {
                list.add(null);
            }
        }

        references = list;

        return list;
    }

    /**
     * In flat mode, it reports the entry count and then each non-null id. In field mode, it
     * reports -1, then object-type static fields, constants, interfaces and finally the class
     * loader. Null entries and null ids are skipped.
     */
    public void visitReferences(ObjectSink objectSink) throws IOException {
        ArrayList references = getReferences();
        try {
            ArrayList fieldDescriptors = getClassInfo().getStaticFields();
            if (fieldDescriptors == null) {
                objectSink.onReference(this, references.size());
                for (int i = 0; i < references.size(); i++) {
                    Long ref = (Long) references.get(i);
                    if (ref == null) {
                        continue;
                    }
                    objectSink.onObject(this, ref.longValue(), false, -1);
                }
            } else {
                objectSink.onReference(this, -1);
                for (int i = 0; i < fieldDescriptors.size(); i++) {
                    HeapFieldDescriptor fieldDescriptor = (HeapFieldDescriptor) fieldDescriptors.get(i);
                    if (!fieldDescriptor.isObjectType()) {
                        continue;
                    }
                    Long ref = (Long) references.get(i);
                    if (ref == null) {
                        continue;
                    }
                    objectSink.onObject(this, ref.longValue(), false, -1);
                }

                for (int i = 0; i < getConstantRefs().size(); i++) {
                    EntityRecord entityRecord = (EntityRecord) getConstantRefs().get(i);
                    if (entityRecord == null || entityRecord.getId() == null) {
                        continue;
                    }
                    objectSink.onObject(this, entityRecord.getId().longValue(), false, -1);
                }

                for (int i = 0; i < getInterfaceRefs().size(); i++) {
                    EntityRecord entityRecord = (EntityRecord) getInterfaceRefs().get(i);
                    if (entityRecord == null || entityRecord.getId() == null) {
                        continue;
                    }
                    objectSink.onObject(this, entityRecord.getId().longValue(), false, -1);
                }

                // The class loader id is reported unconditionally, including a value of -1.
                objectSink.onObject(this, getClassLoaderRef().getId().longValue(), false, -1);
            }
        } catch (IndexOutOfBoundsException e) {
            System.err.println("ClassDump.visitReferences: " + e);
        }

    }

    /**
     * Adds a ReferenceEntry to list for every slot whose id equals id. The entry carries the kind,
     * this class id, and the slot's position in its own list. Class loader, superclass and
     * flat-mode matches always use index 0.
     */
    public void addReferencesTo(long id, Collection list) {
        try {
            ArrayList references = getReferences();
            ArrayList fields = getClassInfo().getStaticFields();
            if (fields == null) {
                for (int i = 0; i < references.size(); i++) {
                    long ref = ((Long) references.get(i)).longValue();
                    if (ref == id) {
                        // In flat mode, several matching slots all produce identical entries with
                        // index 0.
                        list.add(new ReferenceEntry(ReferenceKind.STATIC_FIELD, Long.valueOf(classId), Long.valueOf(0), 0, this));
                    }
                }
            } else {
                for (int i = 0; i < fields.size(); i++) {
                    HeapFieldDescriptor fieldDescriptor = (HeapFieldDescriptor) fields.get(i);
                    if (fieldDescriptor.isObjectType() && ((Long) references.get(i)).longValue() == id) {
                        list.add(new ReferenceEntry(ReferenceKind.STATIC_FIELD, Long.valueOf(classId), Long.valueOf(0), i, this));
                    }
                }
                for (int i = 0; i < getConstantRefs().size(); i++) {
                    EntityRecord entityRecord = (EntityRecord) getConstantRefs().get(i);
                    if (entityRecord != null && entityRecord.getId().longValue() == id) {
                        list.add(new ReferenceEntry(ReferenceKind.CONSTANT, Long.valueOf(classId), Long.valueOf(0), i, this));
                    }
                }
                for (int i = 0; i < getInterfaceRefs().size(); i++) {
                    EntityRecord entityRecord = (EntityRecord) getInterfaceRefs().get(i);
                    if (entityRecord != null && entityRecord.getId().longValue() == id) {
                        list.add(new ReferenceEntry(ReferenceKind.INTERFACES, Long.valueOf(classId), Long.valueOf(0), i, this));
                    }
                }
                if (getClassLoaderRef() != null && getClassLoaderRef().getId().longValue() == id) {
                    list.add(new ReferenceEntry(ReferenceKind.CLASS_LOADER, Long.valueOf(classId), Long.valueOf(0), 0, this));
                }
                if (getClassInfo().getSuperClass() != null) {
                    // Resolves the superclass entry through the analysis class table, keyed by the
                    // superclass info, and compares that entry's id.
                    ClassDump superClassDump = (ClassDump) stream.getAnalysis().getClassEntries().get(getClassInfo().getSuperClass());
                    if (superClassDump != null && superClassDump.getId() == id) {
                        list.add(new ReferenceEntry(ReferenceKind.SUPERCLASS, Long.valueOf(classId), Long.valueOf(0), 0, this));
                    }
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
     * Rewrites this entry's id and each reference id in place, using the value store.getSize
     * returns for it. Primitive static fields and the superclass are left untouched, and this
     * object is returned.
     */
    public HeapItemDump updateToIndex(HeapAnalysis store) throws IOException {
        id = store.getSize(Long.valueOf(id));
        try {
            ArrayList references = getReferences();
            ArrayList fieldDescriptors = getClassInfo().getStaticFields();

            if (fieldDescriptors == null) {
                if (references != null) {
                    for (int i = 0; i < references.size(); i++) {
                        references.set(i, (long) store.getSize((Long) references.get(i)));
                    }
                }
            } else {
                for (int i = 0; i < fieldDescriptors.size(); i++) {
                    HeapFieldDescriptor fieldDescriptor = (HeapFieldDescriptor) fieldDescriptors.get(i);
                    if (fieldDescriptor.isObjectType()) {
                        // Only object-type slots hold ids, so only those are mapped. Each one must
                        // be a Long.
                        references.set(i, (long) store.getSize((Long) references.get(i)));
                    }
                }
                for (int i = 0; i < getConstantRefs().size(); i++) {
                    EntityRecord entityRecord = (EntityRecord) getConstantRefs().get(i);
                    if (entityRecord != null) {
                        entityRecord.setId(store.getSize(entityRecord.getId()));
                    }
                }
                for (int i = 0; i < getInterfaceRefs().size(); i++) {
                    EntityRecord entityRecord = (EntityRecord) getInterfaceRefs().get(i);
                    if (entityRecord != null) {
                        entityRecord.setId(store.getSize(entityRecord.getId()));
                    }
                }
                // Rewritten last, after the constant and interface ids. Index errors in the loops
                // above would skip it.
                if (getClassLoaderRef() != null) {
                    getClassLoaderRef().setId(store.getSize(getClassLoaderRef().getId()));
                }
            }
        } catch (IndexOutOfBoundsException e) {
            System.err.println("ClassDump.updateToIndex: " + e);
        }

        return this;
    }
}
