// Stand-in for the jclasslib library's other constant-pool entry classes (not served): only the members this project calls.
package org.gjt.jclasslib.structures;

import org.gjt.jclasslib.structures.constants.ConstantNameAndTypeInfo;

/**
 * Every constant-pool entry kind that no caller asks for by class: Utf8, numbers, String, the
 * member references, MethodHandle, MethodType, Dynamic, InvokeDynamic, Module and Package.
 */
final class GenericConstantInfo extends CPInfo {

    static final int UTF8 = 1, INTEGER = 3, FLOAT = 4, LONG = 5, DOUBLE = 6, STRING = 8,
            FIELDREF = 9, METHODREF = 10, INTERFACE_METHODREF = 11, METHOD_HANDLE = 15,
            METHOD_TYPE = 16, DYNAMIC = 17, INVOKE_DYNAMIC = 18, MODULE = 19, PACKAGE = 20;

    private final int tag;
    /** First and second u1/u2 operand, where the kind has them. */
    private final int first;
    private final int second;
    /** The Utf8 text, or the Integer, Float, Long or Double value. */
    private final Object value;

    GenericConstantInfo(ClassFile classFile, int tag, int first, int second, Object value) {
        super(classFile);
        this.tag = tag;
        this.first = first;
        this.second = second;
        this.value = value;
    }

    @Override
    public int getTag() {
        return tag;
    }

    @Override
    public String getTagVerbose() {
        return switch (tag) {
            case UTF8 -> "CONSTANT_Utf8_info";
            case INTEGER -> "CONSTANT_Integer_info";
            case FLOAT -> "CONSTANT_Float_info";
            case LONG -> "CONSTANT_Long_info";
            case DOUBLE -> "CONSTANT_Double_info";
            case STRING -> "CONSTANT_String_info";
            case FIELDREF -> "CONSTANT_Fieldref_info";
            case METHODREF -> "CONSTANT_Methodref_info";
            case INTERFACE_METHODREF -> "CONSTANT_InterfaceMethodref_info";
            case METHOD_HANDLE -> "CONSTANT_MethodHandle_info";
            case METHOD_TYPE -> "CONSTANT_MethodType_info";
            case DYNAMIC -> "CONSTANT_Dynamic_info";
            case INVOKE_DYNAMIC -> "CONSTANT_InvokeDynamic_info";
            case MODULE -> "CONSTANT_Module_info";
            case PACKAGE -> "CONSTANT_Package_info";
            default -> "CONSTANT_" + tag;
        };
    }

    boolean isUtf8() {
        return tag == UTF8;
    }

    @Override
    public String getName() throws InvalidByteCodeException {
        ClassFile cf = getClassFile();
        return switch (tag) {
            case UTF8 -> (String) value;
            case INTEGER, FLOAT, LONG, DOUBLE -> String.valueOf(value);
            case STRING, METHOD_TYPE, MODULE, PACKAGE -> cf.getConstantPoolUtf8Entry(first);
            case FIELDREF, METHODREF, INTERFACE_METHODREF ->
                    cf.getConstantPoolEntryName(first) + "." + cf.getConstantPoolEntryName(second);
            case METHOD_HANDLE -> cf.getConstantPoolEntryName(second);
            case DYNAMIC, INVOKE_DYNAMIC -> cf.getConstantPoolEntryName(second);
            default -> throw new InvalidByteCodeException("unknown constant tag " + tag);
        };
    }

    @Override
    public String getVerbose() throws InvalidByteCodeException {
        ClassFile cf = getClassFile();
        return switch (tag) {
            case UTF8, INTEGER, FLOAT, LONG, DOUBLE -> getName();
            case STRING, METHOD_TYPE, MODULE, PACKAGE -> "#" + first + " <" + getName() + ">";
            case FIELDREF, METHODREF, INTERFACE_METHODREF -> "class #" + first + ", name and type #" + second
                    + " <" + cf.getConstantPoolEntryName(first) + "." + cf.getConstantPoolEntryName(second)
                    + " " + cf.getConstantPoolEntry(second, ConstantNameAndTypeInfo.class).getDescriptor() + ">";
            case METHOD_HANDLE -> "kind " + first + ", reference #" + second + " <" + getName() + ">";
            case DYNAMIC, INVOKE_DYNAMIC -> "bootstrap method " + first + ", name and type #" + second
                    + " <" + getName() + ">";
            default -> getTagVerbose();
        };
    }
}
