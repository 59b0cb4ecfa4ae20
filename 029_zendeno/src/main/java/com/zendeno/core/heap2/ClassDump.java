/*
 * Holds one class record of a heap snapshot and moves it between a DataReader, an AgentDataOutput
 * and the analysis engine. The DataReader constructor and write use the same field order: class
 * id, id, pointer count, size, slot count, retained size, class loader, method refs, field refs,
 * then static data, so a change to one needs the same change in the other. Static values live in
 * the inherited values list. When the class descriptor has static-field descriptors, entries line
 * up by index with those descriptors; otherwise they are bare numbers stored as Longs. The
 * reference walkers read the static object values and the field, method and class-loader refs in
 * that order, and updateToIndex turns the stored addresses into indexes. The display methods use
 * the location's ReferenceType, and for static fields the location depth is the position in the
 * descriptor list.
 */
package com.zendeno.core.heap2;

import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.core.data.ClassLookup;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.ObjectDispatcher;
import com.zendeno.core.engine.ObjectVisitor;
import com.zendeno.core.engine.ReferenceVisitor;
import com.zendeno.core.storage.buffer.AbstractBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class ClassDump extends HeapItem {

    /**
     * Read and written after the method refs. Each entry adds its object id to the reference
     * walks.
     */
    protected ArrayList<IndexedRef> fieldRefs;
    /**
     * Read and written before the field refs, with their count as a prefix.
     */
    protected ArrayList<MethodDump> methodRefs;
    /**
     * Set to a fresh ClassLoaderRef by the base constructor, so its id is read and written even
     * when no loader is known.
     */
    protected ClassLoaderRef classLoaderRef;

    /**
     * Shared across all instances so that findReference can return a fixed label for these
     * reference kinds without allocating.
     */
    private static final ElementName CONSTANT_REF = new ElementName("constant");
    private static final ElementName CLASSLOADER_REF = new ElementName("classloader");
    private static final ElementName SUPERCLASS_REF = new ElementName("superclass");
    private static final ElementName INTERFACE_REF = new ElementName("implements interface");
    private static final ElementName STATIC_REF = new ElementName("static field");

    /**
     * Sets the item type and creates empty lists first, so the stream constructor can fill them in
     * place.
     */
    protected ClassDump(ClassLookup classLookup) {
        super(classLookup);
        setType(HeapItemType.CLASS);
        fieldRefs = new ArrayList<IndexedRef>();
        methodRefs = new ArrayList<MethodDump>();
        classLoaderRef = new ClassLoaderRef();
    }

    public ClassDump(ClassLookup classLookup, AbstractHeapAnalysis analysis, DataReader reader) throws IOException {
        this(classLookup);
        loaded = true;
        // The stream carries an id that the analysis maps to an address; write turns it back with
        // the read context's unmap.
        classId = analysis.getAddressForId( reader.readId() );
        id = reader.readInt();
        pointerCount = reader.readInt();
        size = reader.readLong();
        slotCount = reader.readInt();
        retainedSize =  reader.readLong();
        classLoaderRef.readFromStream( reader );

        // Method records come before field records in the stream. Swapping the two loops would
        // misread everything that follows.
        int methodCount = reader.readInt();
        for (int i = 0; i < methodCount; i++) {
            MethodDump ref = new MethodDump();
            ref.readFromStream( reader );
            methodRefs.add( ref );
        }

        int fieldCount = reader.readInt();
        for (int i = 0; i < fieldCount; i++) {
            IndexedRef ref = new IndexedRef();
            ref.readFromStream( reader );
            fieldRefs.add( ref );
        }

        // What the count means depends on the branch. With descriptors, it is the number of
        // FieldInfo records that follow. Without them, it is the number of raw int values.
        int staticCount = reader.readInt();
        if (getClassDesc().getStaticFields() != null) {
            ArrayList<FieldInfo> fieldInfos = new ArrayList<FieldInfo>();
            for (int i = 0; i < staticCount; i++) {
                // Each FieldInfo is read from the stream together with its position, so the list
                // order is the static field order.
                FieldInfo fieldInfo = new FieldInfo( getClassDesc(), i, reader );
                fieldInfos.add( fieldInfo );
            }
            // Runs before the values are read, but the value loop below uses the freshly read
            // local list, not the possibly replaced shared one.
            replaceFieldDescriptors( fieldInfos );
            // This flag is the value that write stores from analysis.hasPrimitiveData(). When it
            // is false, only object-typed fields have a value slot.
            marked = reader.readBoolean();
            for (FieldInfo fieldInfo : fieldInfos) {
                // A value slot starts with a presence boolean, and an absent value becomes null.
                // Fields without a slot also get null, so values stays aligned with fieldInfos.
                // Example: fields [int, Object, long] with marked false: only the Object field
                // reads a flag, giving [null, v or null, null].
                if (marked || fieldInfo.isObjectType()) {
                    if (reader.readBoolean()) {
                        Object value = fieldInfo.readValue( reader, 4 );
                        values.add( value );
                    }
                    else {
                        values.add( null );
                    }
                }
                else {
                    values.add( null );
                }
            }
        }
        else {
            // With no descriptors, each static entry is a raw int widened to a Long. Nothing
            // distinguishes object fields from primitive ones here.
            marked = false;
            for (int i = 0; i < staticCount; i++) {
                int value = reader.readInt();
                values.add((long) value);
            }
        }
    }

    /**
     * Keeps the shared descriptor list unless the stream's fields differ from it. They differ when
     * the count differs, when object-ness differs at any position, or when a primitive field's
     * signature differs. Object fields whose signatures differ are kept. Replacement clears and
     * refills the same list, so everyone else holding it sees the new descriptors. Example: old
     * [int, Object], new [long, Object]: position 0 is primitive and the signatures differ, so the
     * list is replaced.
     */
    private void replaceFieldDescriptors(ArrayList<FieldInfo> fieldInfos) {
        boolean replace = false;
        ArrayList<FieldInfo> oldFields = getClassDesc().getStaticFields();
        // When the sizes differ, no per-position comparison is made.
        if (oldFields.size() == fieldInfos.size()) {
            for (int i = 0; i < oldFields.size(); i++) {
                FieldInfo oldField = oldFields.get( i );
                FieldInfo newField = fieldInfos.get( i );
                // The && binds tighter than ||, so the signature check applies only when both
                // fields are primitive.
                if (oldField.isObjectType() != newField.isObjectType() || !oldField.isObjectType() && !oldField.getSignature().equals( newField.getSignature() )) {
                    replace = true;
                    break;
                }
            }
        }
        else {
            replace = true;
        }
        if (replace) {
            oldFields.clear();
            oldFields.addAll(fieldInfos);
        }
    }

    /**
     * Mirrors the stream constructor field by field. id is cast to int, so only its low 32 bits
     * are written.
     */
    public void write(AbstractHeapAnalysis analysis, AgentDataOutput out) throws IOException{
        out.writeId( analysis.getReadContext().unmap(classId) );
        out.writeInt((int) id);
        out.writeInt(pointerCount);
        out.writeLong(size);
        out.writeInt( slotCount );
        out.writeLong(retainedSize);
        classLoaderRef.writeToStream(out);

        out.writeInt( methodRefs.size() );
        for (MethodDump ref : methodRefs) {
            ref.writeToStream( out );
        }

        out.writeInt( fieldRefs.size() );
        for (IndexedRef ref : fieldRefs) {
            ref.writeToStream( out );
        }

        // Without descriptors each entry is cast to Long and written as an int. Any entry of
        // another type makes the cast throw.
        if (getClassDesc().getStaticFields() == null) {
            out.writeInt( values.size() );
            for (int i = 0; i < values.size(); i++) {
                out.writeInt( ((Long) values.get( i )).intValue() );
            }
        }
        else {
            // A snapshot of the descriptors, so the count written matches the records that follow.
            ArrayList<FieldInfo> fieldInfos = new ArrayList<FieldInfo>( getClassDesc().getStaticFields() );

            out.writeInt( fieldInfos.size() );
            for (FieldInfo fieldInfo : fieldInfos) {
                fieldInfo.writeTo( out );
            }

            // The reader stores this flag as marked, and it decides which fields carry a value
            // slot.
            out.writeBoolean( analysis.hasPrimitiveData() );

            for (int i = 0; i < fieldInfos.size(); i++) {
                FieldInfo fieldInfo = fieldInfos.get( i );
                // Primitive fields get no presence flag here, matching the constructor, which
                // fills them with null when marked is false.
                if (!analysis.hasPrimitiveData() && !fieldInfo.isObjectType()) {
                    // do not write the other fields
                }
                else {
                    // A value is written only when its index exists and the field accepts its
                    // type. Otherwise false is written, and the reader turns that into null.
                    if (i < values.size() && fieldInfo.isInstanceOf( values.get( i ) )) {
                        out.writeBoolean( true );
                        fieldInfo.writeValue( out, values.get( i ) );
                    }
                    else {
                        out.writeBoolean( false );
                    }
                }
            }
        }
    }

    /**
     * This record type cannot be read from a buffer; calling this always throws.
     */
    @Override
    protected void readContent(AbstractBuffer buffer, int idSize) throws IOException{
        throw new UnsupportedOperationException();
    }

    @Override
    public void readRecord(AbstractHeapAnalysis analysis, final AbstractHeapAnalysis.VisitMode referenceScope, final ObjectVisitor referenceVisitor, boolean excludeClassRefs, ObjectDispatcher.TypeHeader mode) throws IOException{
        throw new UnsupportedOperationException();
    }

    public ArrayList<MethodDump> getMethodRefs() {
        return methodRefs;
    }

    public ArrayList<IndexedRef> getFieldRefs() {
        return fieldRefs;
    }

    public ClassLoaderRef getClassLoaderRef() {
        return classLoaderRef;
    }

    @Override
    public boolean isPlaceholder() {
        if (classLoaderRef != null && classLoaderRef.getObjectId() != -1) {
            return true;
        }
        int i=0;
        ArrayList<FieldInfo> fields = getClassDesc().getStaticFields();
        if (fields == null) {
            return values != null && !values.isEmpty();
        }
        for (FieldInfo fieldInfo : fields) {
            if (fieldInfo.isObjectType()) {
                // i advances for every descriptor, so it stays the position in values even when
                // primitive fields are skipped.
                Long value = (Long) values.get( i );
                if (value != -1L) {
                    return true;
                }
            }
            i++;
        }
        for (IndexedRef fieldRef : fieldRefs) {
            if (fieldRef.getObjectId() != -1) {
                return true;
            }
        }
        for (MethodDump methodRef : methodRefs) {
            if (methodRef.getObjectId() != -1) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String describe(FrameLocation2 location, boolean html) {
        ReferenceType type = location.getStyleSource();
        switch (type) {
            case CONSTANT:
                return "constant";
            case CLASS_LOADER:
                return "classloader";
            case SUPERCLASS:
                return "superclass";
            case INTERFACES:
                return "implemented interface";
            case STATIC_FIELD:
                ArrayList<FieldInfo> fields = getClassDesc().getStaticFields();
                if (fields == null) {
                    return "class reference";
                }
                FieldInfo field = fields.get( location.getDepth() );
                if (html) {
                    return "<html>static "+ SignatureParser.getVerbose( field.getSignature() ) + " <b>" + field.getName()+"</b>";
                }
                return "static "+ SignatureParser.getVerbose( field.getSignature() ) + " " + field.getName();
        }
        return null;
    }

    @Override
    public ElementName getReference(FrameLocation2 location, boolean html) {
        ReferenceType type = location.getStyleSource();
        switch (type) {
            case CONSTANT:
                return new ElementName(ReferenceType.CONSTANT.toString(), "constant of " + describeClass());
            case CLASS_LOADER:
                return new ElementName(ReferenceType.CLASS_LOADER.toString(), "classloader " + describeClass());
            case SUPERCLASS:
                return new ElementName(ReferenceType.SUPERCLASS.toString(), "superclass " + describeClass());
            case INTERFACES:
                return new ElementName(ReferenceType.INTERFACES.toString(), "implements interface " + describeClass());
            case STATIC_FIELD:
                ArrayList<FieldInfo> fields = getClassDesc().getStaticFields();
                if (fields == null) {
                    return new ElementName(ReferenceType.STATIC_FIELD.toString(), "static field of " + describeClass());
                }
                FieldInfo field = fields.get( location.getDepth() );
                return new ElementName(field.getName(), "static {" + field.getName() + ":bold} of " + describeClass());
        }
        return null;
    }

    private String describeClass() {
        return "class " + getClassDesc().getClassName();
    }

    @Override
    public ElementName findReference(FrameLocation2 location, boolean html, boolean isObject) {
        ReferenceType type = location.getStyleSource();
        switch (type) {
            case CONSTANT:
                return CONSTANT_REF;
            case CLASS_LOADER:
                return CLASSLOADER_REF;
            case SUPERCLASS:
                return SUPERCLASS_REF;
            case INTERFACES:
                return INTERFACE_REF;
            case STATIC_FIELD:
                ArrayList<FieldInfo> fields = getClassDesc().getStaticFields();
                if (fields == null) {
                    return STATIC_REF;
                }
                String fieldName = (fields.get( location.getDepth() )).getName();
                return new ElementName(fieldName, "static {" + fieldName + ":bold}");
        }
        return REFERENCE_KEY;
    }

    @Override
    public String toDisplayString(boolean bold) {
        if (bold) {
            return "class {" + getClassDesc().getClassName() + ":bold}";
        }
        return "class " + getClassDesc().getClassName();
    }

    @Override
    public Object clone() {
        ClassDump clone = (ClassDump) super.clone();
        clone.fieldRefs = new ArrayList<IndexedRef>( fieldRefs );
        clone.methodRefs = new ArrayList<MethodDump>( methodRefs );
        clone.classLoaderRef = new ClassLoaderRef( classLoaderRef.getObjectId() );
        return clone;
    }

    @Override
    public ArrayList<Object> getValues(AbstractBuffer buffer) {
        ArrayList<Object> values = super.getValues( buffer );
        if (values == null) {
            values = new ArrayList<Object>();
        }
        ArrayList<FieldInfo> staticFields = getClassDesc().getStaticFields();
        if (staticFields != null) {
            while (values.size() < staticFields.size()) {
                values.add(null);
            }
        }
        this.values = values;
        return values;
    }

    /**
     * Without descriptors, it reports values.size() as the count and then each non-null value.
     * With descriptors, it reports -1 as the count, then the static object values, field refs and
     * method refs, and finally the class loader id, which is always sent. An
     * IndexOutOfBoundsException ends the walk early and is printed instead of thrown.
     */
    public void visitReferences(AbstractBuffer buffer, ObjectVisitor referenceVisitor) throws IOException{
        ArrayList<Object> values = getValues( buffer );
        try {
            ArrayList<FieldInfo> staticFields = getClassDesc().getStaticFields();
            if (staticFields == null) {
                referenceVisitor.writeCount( 

                        this, values.size() );
                for (int i = 0; i < values.size(); i++) {
                    Long value = (Long) values.get( i );
                    if (value != null) {
                        referenceVisitor.writeValue( this, value, false, -1 );
                    }
                }
            }
            else {
                referenceVisitor.writeCount(this, -1);
                for (int i = 0; i < staticFields.size(); i++) {
                    FieldInfo fieldInfo = staticFields.get(i);
                    if (fieldInfo.isObjectType()) {
                        Long value = (Long) values.get(i);
                        if (value != null) {
                            referenceVisitor.writeValue(this, value, false, -1);
                        }
                    }
                }
                for (int i = 0; i < getFieldRefs().size(); i++) {
                    // IndexedRef and MethodDump entries are read through the common HeapObjectRef
                    // type to get their object id.
                    HeapObjectRef heapObjectRef = (HeapObjectRef) getFieldRefs().get( i );
                    if (heapObjectRef != null) {
                        referenceVisitor.writeValue(this, heapObjectRef.getObjectId(), false, -1);
                    }
                }
                for (int i = 0; i < getMethodRefs().size(); i++) {
                    HeapObjectRef heapObjectRef = (HeapObjectRef) getMethodRefs().get( i );
                    if (heapObjectRef != null) {
                        referenceVisitor.writeValue(this, heapObjectRef.getObjectId(), false, -1);
                    }
                }
                referenceVisitor.writeValue(this, getClassLoaderRef().getObjectId(), false, -1);
            }
        }
        catch (IndexOutOfBoundsException e) {
            System.err.println("ClassDump.visitReferences: " + e);
        }
    }

    /**
     * Adds a FrameRef2 for each slot that holds id, tagged by where it was found. Static fields
     * are tagged STATIC_FIELD with their position, field refs CONSTANT, method refs INTERFACES,
     * the loader CLASS_LOADER and the superclass SUPERCLASS. Without descriptors every match uses
     * position 0.
     */
    public void addReferencesTo(AbstractBuffer buffer, long id, Collection<FrameRef2> references) {
        try {
            ArrayList<Object> values = getValues( buffer );
            ArrayList<FieldInfo> staticFields = getClassDesc().getStaticFields();
            if (staticFields == null) {
                for (int i=0; i<values.size(); i++) {
                    final long targetAddress = (Long) values.get(i);
                    if (targetAddress == id) {
                        references.add(new FrameRef2(ReferenceType.STATIC_FIELD, classId, 0, 0, this));
                    }
                }
            }
            else {
                for (int i = 0; i < staticFields.size(); i++) {
                    FieldInfo fieldInfo = staticFields.get( i );
                    if (fieldInfo.isObjectType()) {
                        Long value = (Long) values.get( i );
                        // id is a primitive long, so the boxed value is unboxed and compared by
                        // number.
                        if (value == id) {
                            references.add(new FrameRef2(ReferenceType.STATIC_FIELD, classId, 0,i, this));
                        }
                    }
                }
                for (int i = 0; i < getFieldRefs().size(); i++) {
                    HeapObjectRef heapObjectRef = (HeapObjectRef) getFieldRefs().get( i );
                    if (heapObjectRef != null) {
                        if (heapObjectRef.getObjectId() == id) {
                            references.add(new FrameRef2(ReferenceType.CONSTANT, classId, 0, i, this));
                        }
                    }
                }
                for (int i = 0; i < getMethodRefs().size(); i++) {
                    HeapObjectRef heapObjectRef = (HeapObjectRef) getMethodRefs().get( i );
                    if (heapObjectRef != null) {
                        if (heapObjectRef.getObjectId() == id) {
                            references.add(new FrameRef2(ReferenceType.INTERFACES, classId, 0,i, this));
                        }
                    }
                }
                if (getClassLoaderRef() != null && getClassLoaderRef().getObjectId() == id) {
                    references.add(new FrameRef2(ReferenceType.CLASS_LOADER, classId, 0, 0, this));
                }
                // The superclass's ClassDump is looked up in the context's class map and compared
                // by its getId().
                if (getClassDesc().getSuperClass() != null) {
                    ClassDump superClassDump = (ClassDump) buffer.getContext().getClassDumpMap().get(getClassDesc().getSuperClass());
                    if (superClassDump != null && superClassDump.getId() == id) {
                        references.add(new FrameRef2(ReferenceType.SUPERCLASS, classId, 0, 0, this));
                    }
                }
            }
        }
        catch (IndexOutOfBoundsException e) {
            System.err.println("ClassDump.addReferencesTo: " + e);
        }
    }

    public void updateToIndex(AbstractHeapAnalysis analysis) throws IOException{
        // The object's own id is converted first. Static values go through getItemIndex, and the
        // refs go through getIndexForAddress.
        this.id = analysis.getIndexForAddress(id);
        try {
            // getValues pads with nulls, so every descriptor position exists in values before the
            // set calls below.
            ArrayList<Object> values = getValues(analysis.getHeapReader());
            ArrayList<FieldInfo> staticFields = getClassDesc().getStaticFields();
            if (staticFields == null) {
                if (values != null) {
                    for (int i = 0; i < values.size(); i++) {
                        values.set(i, (long) analysis.getItemIndex( (Long) values.get( i ) ));
                    }
                }
            }
            else {
                for (int i = 0; i < staticFields.size(); i++) {
                    FieldInfo fieldInfo = staticFields.get( i );
                    if (fieldInfo.isObjectType()) {
                        values.set( i, (long) analysis.getItemIndex( (Long) values.get( i ) ) );
                    }
                }
                for (int i = 0; i < getFieldRefs().size(); i++) {
                    HeapObjectRef heapObjectRef = (HeapObjectRef) getFieldRefs().get( i );
                    if (heapObjectRef != null) {
                        // Changes the ref object itself, so a clone sharing this element sees the
                        // same index.
                        heapObjectRef.setObjectId( analysis.getIndexForAddress( heapObjectRef.getObjectId() ) );
                    }
                }
                for (int i = 0; i < getMethodRefs().size(); i++) {
                    HeapObjectRef heapObjectRef = (HeapObjectRef) getMethodRefs().get( i );
                    if (heapObjectRef != null) {
                        heapObjectRef.setObjectId( analysis.getIndexForAddress( heapObjectRef.getObjectId() ) );
                    }
                }
                if (getClassLoaderRef() != null) {
                    getClassLoaderRef().setObjectId( analysis.getIndexForAddress( getClassLoaderRef().getObjectId() ) );
                }
            }
        }
        catch (IndexOutOfBoundsException e) {
            System.err.println("ClassDump.updateToIndex: " + e);
        }
    }
}
