/*
 * Represents a class in a heap snapshot. The AgentEvent constructor reads its header values, class
 * loader, "fields" list, constant list and static field slots, and writeTo writes them back in the
 * same order and layout. Static slots in data follow the class description's static field
 * declarations when getObject() has them; otherwise they are a plain list of ints.
 * visitReferences, addReferencesTo and updateToIndex walk the static slots first, then constants,
 * then fields, then the class loader. The remaining methods build display text for references and
 * pick a static field by the ObjectInfo depth.
 */
package com.zendeno.core.model;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.engine.AbstractObjectReader;
import com.zendeno.core.engine.FieldWriter;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.io.dump.DumpReader;
import com.zendeno.core.snapshot.ClassDescLookup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class ClassObject extends HeapItem {

    /**
     * Constant references, each carrying a count, read and written right after the fields list.
     */
    protected ArrayList<ConstantRef> constants;
    /**
     * Further outgoing references of the class; addReferencesTo reports matches here under the
     * INTERFACES kind.
     */
    protected ArrayList<SimpleLongValue> fields;
    /**
     * A class loader value of -1 counts as no reference in isReference.
     */
    protected ClassLoaderRef classLoader;
    
    /**
     * Shared labels returned by toFieldReference for reference kinds that need no per-class text.
     */
    private static final Label constantLabel = new Label("constant");
    private static final Label classLoaderLabel = new Label("classloader");
    private static final Label superclassLabel = new Label("superclass");
    private static final Label interfaceLabel = new Label("implements interface");
    private static final Label staticFieldLabel = new Label("static field");

    /**
     * Starts empty: no constants or fields, a class loader reference with no value set, and the
     * CLASS heap object type.
     */
    protected ClassObject(ClassDescLookup lookup) {
    	super(lookup);
    	setType(HeapObjectType.CLASS);
    	constants = new ArrayList();
    	fields = new ArrayList();
    	classLoader = new ClassLoaderRef();
    }
    
    /**
     * Reads values in exactly the order writeTo emits them. A change on one side must be mirrored
     * on the other, or every later item in the stream is misread.
     */
    public ClassObject(ClassDescLookup lookup, HeapAnalysis analysis, AgentEvent input) throws IOException {
    	this(lookup);
    	loaded = true;
    	// The stream holds a virtual address, and writeTo converts it back with toVirtual.
    	address = analysis.toPhysical(input.readAddress());
        objectId = input.readInt();
        depth = input.readInt();
        size = input.readLong();
        refCount = input.readInt();
        cachedSize = input.readLong();

        classLoader.readValue(input);

        int numFields = input.readInt();
        for (int i = 0; i < numFields; i++) {
            SimpleLongValue field = new SimpleLongValue();
            field.readValue(input);
            fields.add(field);
        }

        int numConstants = input.readInt();
        for (int i = 0; i < numConstants; i++) {
            ConstantRef constant = new ConstantRef();
            constant.readValue(input);
            constants.add(constant);
        }

        // Number of static slots, either declarations or raw ints, that follow.
        int index = input.readInt();
        // With known declarations, each slot's name and signature come first and are matched
        // against the class description before any values are read.
        if (getObject().getStaticFields() != null) {
            ArrayList<FieldDescriptor> decls = new ArrayList<FieldDescriptor>();
            for (int i = 0; i < index; i++) {
                decls.add(new FieldDescriptor(getObject(), i, input));
            }
            syncFields(decls);
            // The marked flag says whether primitive slots carry values too; writeTo sets it from
            // analysis.isCacheEnabled().
            marked = input.readBoolean();
            for (FieldDescriptor descriptor : decls) {
                // Unmarked primitive slots have nothing in the stream and become null. Other slots
                // have a presence flag before the value, and absent ones also become null, so data
                // keeps one entry per declaration.
                if (!marked && !descriptor.isObjectType()) {
                    data.add(null);
                }
                else {
                    if (input.readBoolean()) {
                        data.add(descriptor.readValueWithSize(input, 4));
                    }
                    else {
                        data.add(null);
                    }
                }
            }
        }
        else {
            // Without declarations, each slot is a plain int stored as a Long.
            marked = false;
            for (int i = 0; i < index; i++) {
                data.add(Long.valueOf(input.readInt()));
            }
        }
        // Kept for addReferencesTo, which looks up the superclass through the reader's model.
        reader = analysis.getHeapReader();
    }
    
    // Replaces the class's static field declarations when they differ from the dumped ones.
    private void syncFields(ArrayList<FieldDescriptor> decls) {
        ArrayList<FieldDescriptor> fields = getObject().getStaticFields();
        boolean changed = false;
        // The lists differ when their lengths differ, when a slot switches between object and
        // primitive, or when a primitive slot's signature changes. Object slots with different
        // signatures count as the same.
        if (fields.size() == decls.size()) {
            for (int i = 0; i < fields.size(); i++) {
                FieldDescriptor field1 = (FieldDescriptor)fields.get(i);
                FieldDescriptor field2 = decls.get(i);
                if (field1.isObjectType() != field2.isObjectType()) {
                    changed = true;
                    break;
                }
                if (!field1.isObjectType() && !field1.getSignature().equals(field2.getSignature())) {
                    changed = true;
                    break;
                }
            }
        }
        else {
            changed = true;
        }
        if (changed) {
            // Edits the list returned by getStaticFields in place, so the dumped order becomes the
            // declaration order that data is indexed by.
            fields.clear();
            fields.addAll(decls);
        }
    }
    
    /**
     * Writes the layout the AgentEvent constructor reads. objectId is written as an int to match
     * the readInt there.
     */
    public void writeTo(HeapAnalysis analysis, DataCursor cursor) throws IOException {
    	cursor.writeAddress(analysis.toVirtual(address));
    	cursor.writeInt((int)objectId);
    	cursor.writeInt(depth);
    	cursor.writeLong(size);
    	cursor.writeInt(refCount);
    	cursor.writeLong(cachedSize);
    	classLoader.writeValue(cursor);
        cursor.writeInt(fields.size());
        for (SimpleLongValue field : fields) {
        	field.writeValue(cursor);
        }
        
        cursor.writeInt(constants.size());
        for (ConstantRef constant : constants) {
        	constant.writeValue(cursor);
        }
        
    	if (getObject().getStaticFields() == null) {
    		cursor.writeInt(data.size());
    		for (int i = 0;i < data.size();i++) {
    			cursor.writeInt(((Long)data.get(i)).intValue());
    		}
    	}
    	else {
    		ArrayList<FieldDescriptor> decls = new ArrayList<FieldDescriptor>(getObject().getStaticFields());
    		cursor.writeInt(decls.size());
    		for (FieldDescriptor decl : decls) {
    			decl.writeNameAndSignature(cursor);
    		}
            // The reader takes this flag as marked; when it is false, only object-typed slots are
            // written.
            cursor.writeBoolean(analysis.isCacheEnabled());
        	for (int i = 0;i < decls.size();i++) {
        		FieldDescriptor descriptor = decls.get(i);
                if (analysis.isCacheEnabled() || descriptor.isObjectType()) {
                    // A slot missing from data, or holding a value of the wrong type, is written
                    // as absent, so the reader stores null there.
                    if (data.size() <= i || !descriptor.isInstanceOfType(data.get(i))) {
                        cursor.writeBoolean(false);
                    }
                    else {
                        cursor.writeBoolean(true);
                        descriptor.writeValue(cursor, data.get(i));
                    }
                }
            }
    	}
    }

    /**
     * Class objects are built only from an AgentEvent and saved with writeTo, so the dump reading
     * and field writing paths are not supported.
     */
    @Override
    protected void readFields(DumpReader s, int versionNumber) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeFields(HeapAnalysis analysis, HeapAnalysis.ScanMode scanMode, FieldWriter writer, boolean readValues, AbstractObjectReader.Header header) throws IOException {
        throw new UnsupportedOperationException();
    }

    public ArrayList<SimpleLongValue> getFields() {
        return fields;
    }

    public ArrayList<ConstantRef> getConstants() {
        return constants;
    }

    public ClassLoaderRef getClassLoader() {
        return classLoader;
    }

    /**
     * Returns true as soon as any outgoing slot holds a value other than -1, checking the class
     * loader first. Without static declarations, it decides only on whether data is non-empty and
     * never looks at constants or fields.
     */
    @Override
    public boolean isReference() {
        if (classLoader != null && classLoader.getValue() != -1L)
            return true;

        int index = 0;
        ArrayList<FieldDescriptor> decls = getObject().getStaticFields();
        if (decls == null) {
            return data != null && data.size() > 0;
        }
        else {
            for (FieldDescriptor descriptor : decls) {
                if (descriptor.isObjectType()) {
                    // index counts every declaration, so data is read at each object slot's
                    // declaration position.
                    long value = ((Long)data.get(index)).longValue();
                    if (value != -1L) {
                        return true;
                    }
                }
                index++;
            }
        }
        for (ConstantRef constant : constants) {
            if (constant.getValue() != -1L) {
                return true;
            }
        }
        for (SimpleLongValue value : fields) {
            if (value.getValue() != -1L) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String formatValue(ObjectInfo info, boolean htmlTagsAllowed) {
        ReferenceType type = info.getRenderer();
        switch (type) {
            case CONSTANT: return "constant";
            case CLASS_LOADER: return "classloader";
            case SUPERCLASS: return "superclass";
            case INTERFACES: return "implemented interface";
            case STATIC_FIELD: {
                ArrayList<FieldDescriptor> decls = getObject().getStaticFields();
                if (decls != null) {
                    FieldDescriptor fieldDecl = (FieldDescriptor)decls.get(info.getDepth());
                    return htmlTagsAllowed ? 
                           "<html>static " + SignatureParser.getVerbose(fieldDecl.getSignature()) + " <b>" + fieldDecl.getName() + "</b>" : 
                           "static " + SignatureParser.getVerbose(fieldDecl.getSignature()) + " " + fieldDecl.getName();
                }
                else {
                    return "class reference";
                }
            }
        }
        return null;
    }

    @Override
    public Label toReference(ObjectInfo info, boolean htmlTagsAllowed) {
        ReferenceType type = info.getRenderer();
        switch (type) {
            case CONSTANT: return new Label(ReferenceType.CONSTANT.toString(), "constant of " + describeClass());
            case CLASS_LOADER: return new Label(ReferenceType.CLASS_LOADER.toString(), "classloader " + describeClass());
            case SUPERCLASS: return new Label(ReferenceType.SUPERCLASS.toString(), "superclass " + describeClass());
            case INTERFACES: return new Label(ReferenceType.INTERFACES.toString(), "implements interface " + describeClass());
            case STATIC_FIELD: {
                ArrayList<FieldDescriptor> decls = getObject().getStaticFields();
                if (decls != null) {
                    FieldDescriptor fieldDecl = (FieldDescriptor)decls.get(info.getDepth());
                    return new Label(fieldDecl.getName(), "static {" + fieldDecl.getName() + ":bold} of " + describeClass());
                }
                else {
                    return new Label(ReferenceType.STATIC_FIELD.toString(), "static field of " + describeClass());
                }
            }
        }
        return null;
    }

    private String describeClass() {
        return "class " + getObject().getName();
    }

    @Override
    public Label toFieldReference(ObjectInfo info, boolean plural, boolean htmlTagsAllowed) {
        ReferenceType type = info.getRenderer();
        switch (type) {
            case CONSTANT: return constantLabel;
            case CLASS_LOADER: return classLoaderLabel;
            case SUPERCLASS: return superclassLabel;
            case INTERFACES: return interfaceLabel;
            case STATIC_FIELD: {
                ArrayList<FieldDescriptor> decls = getObject().getStaticFields();
                return decls == null ? 
                       staticFieldLabel : 
                       new Label(((FieldDescriptor)decls.get(info.getDepth())).getName(),
                                      "static {" + ((FieldDescriptor)decls.get(info.getDepth())).getName() + ":bold}");
            }
        }
        return defaultName;
    }

    @Override
    public String describe(boolean htmlTagsAllowed) {
        return htmlTagsAllowed ? "class {" + getObject().getName() + ":bold}" : "class " + getObject().getName();
    }

    /**
     * The lists are new but hold the same ConstantRef and SimpleLongValue objects, so
     * updateToIndex on either copy changes the entries of both. Only the class loader reference is
     * fresh.
     */
    @Override
    public Object clone() {
    	ClassObject newClassObject = (ClassObject)super.clone();
    	newClassObject.constants = new ArrayList<ConstantRef>(constants);
    	newClassObject.fields = new ArrayList<SimpleLongValue>(fields);
    	newClassObject.classLoader = new ClassLoaderRef(classLoader.getValue());
    	return newClassObject;
    }
    
    /**
     * Pads data with nulls up to the number of static declarations and stores the result back, so
     * code that indexes data by declaration position stays in range. For example, 3 declarations
     * and 1 stored value give [v, null, null].
     */
    @Override
    public ArrayList<Object> getData() {
        ArrayList<Object> baseData = super.getData();
        if (baseData == null) {
            baseData = new ArrayList<Object>();
        }
        ArrayList<FieldDescriptor> fields = getObject().getStaticFields();
        if (fields != null) {
            while (baseData.size() < fields.size()) {
                baseData.add((Object)null);
            }
        }
        data = baseData;
        return baseData;
    }

    /**
     * Without declarations, the count is the slot count and null slots are skipped. With
     * declarations, the count is -1, followed by object-typed static slots, constants, fields and
     * the class loader. The class loader is always written, even when it is -1.
     */
    public void visitReferences(FieldWriter writer) throws IOException {
    	ArrayList<Object> objData = getData();
    	try {
    		ArrayList<FieldDescriptor> decls = getObject().getStaticFields();
    		if (decls == null) {
    			writer.writeCount(this, objData.size());
    			for (int i = 0;i < objData.size();i++) {
    				Long baseEntry = (Long)objData.get(i);
    				if (baseEntry != null) {
    					writer.writeValue(this, baseEntry.longValue(), false, -1);
    				}
    			}
    		}
    		else
    		{
				writer.writeCount(this, -1);
    			for (int i = 0;i < decls.size();i++) {
    				if (((FieldDescriptor)decls.get(i)).isObjectType()) {
	    				Long baseEntry = (Long)objData.get(i);
	    				if (baseEntry != null) {
	    					writer.writeValue(this, baseEntry.longValue(), false, -1);
	    				}
    				}
    			}
    			for (int i = 0;i < getConstants().size();i++) {
    				LongValue entry = (LongValue)getConstants().get(i);
    				if (entry != null) {
    					writer.writeValue(this, entry.getValue(), false, -1);
    				}
    			}
    			for (int i = 0;i < getFields().size();i++) {
    				LongValue entry = (LongValue)getFields().get(i);
    				if (entry != null) {
    					writer.writeValue(this, entry.getValue(), false, -1);
    				}
    			}
    			writer.writeValue(this, getClassLoader().getValue(), false, -1);
    		}
    	}
    	catch (IndexOutOfBoundsException exc) {
    	    System.err.println("ClassDump.visitReferences: " + exc);
    	}
    }
    /**
     * Adds one HeapEntry per slot holding objectId, tagged with the slot's kind and its index
     * within that kind. Without declarations, every match uses index 0.
     */
    public void addReferencesTo(long objectId, Collection<HeapEntry> usages) {
    	try {
	    	ArrayList<Object> objData = getData();
	    	ArrayList<FieldDescriptor> decls = getObject().getStaticFields();
	    	if (decls == null) {
	    		for (int i = 0;i < objData.size();i++) {
	    			if (((Long)objData.get(i)).longValue() == objectId) {
	    				usages.add(new HeapEntry(ReferenceType.STATIC_FIELD, address, 0L, 0, this));
	    			}
	    		}
	    	}
	    	else
	    	{
	    		for (int i = 0;i < decls.size();i++) {
	    			if (((FieldDescriptor)decls.get(i)).isObjectType()) {
	    				if (((Long)objData.get(i)).longValue() == objectId) {
	    		    		usages.add(new HeapEntry(ReferenceType.STATIC_FIELD, address, 0L, i, this));	    					
	    				}
	    			}
	    		}
    			for (int i = 0;i < getConstants().size();i++) {
    				LongValue entry = (LongValue)getConstants().get(i);
    				if (entry != null && entry.getValue() == objectId) {
    		    		usages.add(new HeapEntry(ReferenceType.CONSTANT, address, 0L, i, this));	    					
    				}
    			}
    			for (int i = 0;i < getFields().size();i++) {
    				LongValue entry = (LongValue)getFields().get(i);
    				if (entry != null && entry.getValue() == objectId) {
    		    		usages.add(new HeapEntry(ReferenceType.INTERFACES, address, 0L, i, this));	    					
    				}
    			}
    			// Class loader and superclass entries always use index 0.
    			if (getClassLoader() != null && getClassLoader().getValue() == objectId) {
    	    		usages.add(new HeapEntry(ReferenceType.CLASS_LOADER, address, 0L, 0, this));	    										
    			}
    			if (getObject().getSuperclassName() != null) {
    				ClassObject superclass = (ClassObject)reader.getModel().getClassesByName().get(getObject().getSuperclassName());
    				if (superclass != null) {
	    				if (superclass.getRetainedSize() == objectId) {
	    		    		usages.add(new HeapEntry(ReferenceType.SUPERCLASS, address, 0L, 0, this));
	    				}
    				}
    			}
	    	}
    	}
	    	catch (IndexOutOfBoundsException exc) {
	    	    System.err.println("ClassDump.addReferencesTo: " + exc);
	    	}
    }
    /**
     * Every class object counts as a root.
     */
    @Override
    public boolean isRoot() {
        return true;
    }

    /**
     * Rewrites the object id and every reference in place, from addresses to index ids, and
     * returns this. Static slots go through getIdOf; constants, fields and the class loader go
     * through getIdOfAddress.
     */
    public HeapItem updateToIndex(HeapAnalysis analysis) throws IOException {
    	objectId = analysis.getIdOfAddress(objectId);
    	try {
	    	ArrayList<Object> objData = getData();
	    	ArrayList<FieldDescriptor> decls = getObject().getStaticFields();
	    	if (decls == null) {
	    		if(objData!=null){
		    		for (int i = 0;i < objData.size();i++) {
			    		objData.set(i, (long) analysis.getIdOf((Long)objData.get(i)));
		    		}
	    		}
	    	}
	    	else
	    	{
	    		for (int i = 0;i < decls.size();i++) {
	    			if (((FieldDescriptor)decls.get(i)).isObjectType()) {
	    				objData.set(i, (long) analysis.getIdOf((Long)objData.get(i)));
	    			}
	    		}
    			for (int i = 0;i < getConstants().size();i++) {
    				LongValue entry = (LongValue)getConstants().get(i);
    				if (entry != null) {
    					entry.setValue(analysis.getIdOfAddress(entry.getValue()));
    				}
    			}
    			for (int i = 0;i < getFields().size();i++) {
    				LongValue entry = (LongValue)getFields().get(i);
    				if (entry != null) {
    					entry.setValue(analysis.getIdOfAddress(entry.getValue()));
    				}
    			}
    			if (getClassLoader() != null) {
    				getClassLoader().setValue(analysis.getIdOfAddress(getClassLoader().getValue()));
    			}
	    	}
    	}
	    catch (IndexOutOfBoundsException exc) {
	        System.err.println("ClassDump.updateToIndex: " + exc);
	    }
    	return this;
    }
}
