// Stand-in for the jclasslib library's ClassFile (not served): only the members this project calls.
package org.gjt.jclasslib.structures;

import java.io.DataInput;
import java.io.IOException;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

import org.gjt.jclasslib.structures.constants.ConstantClassInfo;
import org.gjt.jclasslib.structures.constants.ConstantNameAndTypeInfo;

/**
 * A class file read by {@link #read(DataInput)} in the layout of the JVM specification, chapter 4.
 * A ClassFile made with the no-argument constructor and never read is empty: no constant pool,
 * no members, no attributes.
 */
public class ClassFile implements AttributeContainer {

    private static final int MAGIC = 0xCAFEBABE;

    private int minorVersion;
    private int majorVersion;
    /** Slot 0 and the slot after each Long or Double stay null, as the format leaves them unused. */
    private CPInfo[] constantPool = new CPInfo[0];
    private int accessFlags;
    private int thisClass;
    private int superClass;
    private int[] interfaces = new int[0];
    private FieldInfo[] fields = new FieldInfo[0];
    private MethodInfo[] methods = new MethodInfo[0];
    private AttributeInfo[] attributes = new AttributeInfo[0];

    public ClassFile() {
    }

    /** Reads a whole class file, from the magic number to the last attribute. */
    public void read(DataInput in) throws InvalidByteCodeException, IOException {
        int magic = in.readInt();
        if (magic != MAGIC) {
            throw new InvalidByteCodeException("invalid magic number 0x" + Integer.toHexString(magic)
                    + ", expected 0xcafebabe");
        }
        minorVersion = in.readUnsignedShort();
        majorVersion = in.readUnsignedShort();
        readConstantPool(in);
        accessFlags = in.readUnsignedShort();
        thisClass = in.readUnsignedShort();
        superClass = in.readUnsignedShort();

        interfaces = new int[in.readUnsignedShort()];
        for (int i = 0; i < interfaces.length; i++) {
            interfaces[i] = in.readUnsignedShort();
        }
        fields = new FieldInfo[in.readUnsignedShort()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new FieldInfo(in, this);
        }
        methods = new MethodInfo[in.readUnsignedShort()];
        for (int i = 0; i < methods.length; i++) {
            methods[i] = new MethodInfo(in, this);
        }
        attributes = AttributeInfo.readAttributes(in, this);
    }

    private void readConstantPool(DataInput in) throws InvalidByteCodeException, IOException {
        int count = in.readUnsignedShort();
        constantPool = new CPInfo[count];
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            CPInfo entry;
            switch (tag) {
                case GenericConstantInfo.UTF8 ->
                        entry = new GenericConstantInfo(this, tag, 0, 0, in.readUTF());
                case GenericConstantInfo.INTEGER ->
                        entry = new GenericConstantInfo(this, tag, 0, 0, in.readInt());
                case GenericConstantInfo.FLOAT ->
                        entry = new GenericConstantInfo(this, tag, 0, 0, in.readFloat());
                case GenericConstantInfo.LONG ->
                        entry = new GenericConstantInfo(this, tag, 0, 0, in.readLong());
                case GenericConstantInfo.DOUBLE ->
                        entry = new GenericConstantInfo(this, tag, 0, 0, in.readDouble());
                case ConstantClassInfo.TAG -> entry = new ConstantClassInfo(this, in.readUnsignedShort());
                case GenericConstantInfo.STRING, GenericConstantInfo.METHOD_TYPE,
                     GenericConstantInfo.MODULE, GenericConstantInfo.PACKAGE ->
                        entry = new GenericConstantInfo(this, tag, in.readUnsignedShort(), 0, null);
                case GenericConstantInfo.FIELDREF, GenericConstantInfo.METHODREF,
                     GenericConstantInfo.INTERFACE_METHODREF, GenericConstantInfo.DYNAMIC,
                     GenericConstantInfo.INVOKE_DYNAMIC ->
                        entry = new GenericConstantInfo(this, tag, in.readUnsignedShort(), in.readUnsignedShort(), null);
                case ConstantNameAndTypeInfo.TAG ->
                        entry = new ConstantNameAndTypeInfo(this, in.readUnsignedShort(), in.readUnsignedShort());
                case GenericConstantInfo.METHOD_HANDLE ->
                        entry = new GenericConstantInfo(this, tag, in.readUnsignedByte(), in.readUnsignedShort(), null);
                default -> throw new InvalidByteCodeException("invalid constant pool tag " + tag + " at index " + i);
            }
            constantPool[i] = entry;
            if (tag == GenericConstantInfo.LONG || tag == GenericConstantInfo.DOUBLE) {
                i++; // eight-byte constants take two slots
            }
        }
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    /** The constant pool; index 0 and the slot after each Long or Double are null. */
    public CPInfo[] getConstantPool() {
        return constantPool;
    }

    public int getAccessFlags() {
        return accessFlags;
    }

    /** The constant-pool index of this class's CONSTANT_Class entry. */
    public int getThisClass() {
        return thisClass;
    }

    /** The constant-pool index of the superclass's CONSTANT_Class entry; 0 for java.lang.Object. */
    public int getSuperClass() {
        return superClass;
    }

    /** The constant-pool indexes of the CONSTANT_Class entries of the direct superinterfaces. */
    public int[] getInterfaces() {
        return interfaces;
    }

    public FieldInfo[] getFields() {
        return fields;
    }

    public MethodInfo[] getMethods() {
        return methods;
    }

    /** The method with exactly this name and descriptor, or null. */
    public MethodInfo getMethod(String name, String descriptor) throws InvalidByteCodeException {
        for (MethodInfo method : methods) {
            if (method.getName().equals(name) && method.getDescriptor().equals(descriptor)) {
                return method;
            }
        }
        return null;
    }

    @Override
    public AttributeInfo[] getAttributes() {
        return attributes;
    }

    /** This class's internal name, with slashes, for example "com/example/Main". */
    public String getThisClassName() throws InvalidByteCodeException {
        return getConstantPoolEntryName(thisClass);
    }

    /** The superclass's internal name; throws for a class without one (java.lang.Object, module-info). */
    public String getSuperClassName() throws InvalidByteCodeException {
        return getConstantPoolEntryName(superClass);
    }

    /** The entry at the index; throws for index 0, an index out of range or an unused slot. */
    public CPInfo getConstantPoolEntry(int index) throws InvalidByteCodeException {
        if (index <= 0 || index >= constantPool.length || constantPool[index] == null) {
            throw new InvalidByteCodeException("invalid constant pool index: " + index);
        }
        return constantPool[index];
    }

    /** The entry at the index, which must be of the given class. */
    public <T extends CPInfo> T getConstantPoolEntry(int index, Class<T> entryClass) throws InvalidByteCodeException {
        CPInfo entry = getConstantPoolEntry(index);
        if (!entryClass.isInstance(entry)) {
            throw new InvalidByteCodeException("constant pool entry " + index + " is a " + entry.getTagVerbose()
                    + ", not a " + entryClass.getSimpleName());
        }
        return entryClass.cast(entry);
    }

    /** The same lookup for Kotlin callers that pass a KClass. */
    public <T extends CPInfo> T getConstantPoolEntry(int index, KClass<T> entryClass) throws InvalidByteCodeException {
        return getConstantPoolEntry(index, JvmClassMappingKt.getJavaClass(entryClass));
    }

    /**
     * The name the entry at the index stands for: a class's internal name, a Utf8 entry's text, a
     * NameAndType entry's member name, a module's or package's name.
     */
    public String getConstantPoolEntryName(int index) throws InvalidByteCodeException {
        return getConstantPoolEntry(index).getName();
    }

    /** The text of the CONSTANT_Utf8 entry at the index. */
    public String getConstantPoolUtf8Entry(int index) throws InvalidByteCodeException {
        CPInfo entry = getConstantPoolEntry(index);
        if (!(entry instanceof GenericConstantInfo generic) || !generic.isUtf8()) {
            throw new InvalidByteCodeException("constant pool entry " + index + " is a " + entry.getTagVerbose()
                    + ", not a CONSTANT_Utf8_info");
        }
        return generic.getName();
    }
}
