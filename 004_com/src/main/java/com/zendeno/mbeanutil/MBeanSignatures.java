package com.zendeno.mbeanutil;

import com.google.common.primitives.Primitives;

import java.util.ArrayList;
import java.util.List;

import javax.management.Descriptor;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularType;

/**
 * Static helpers that render MBean operations as readable signatures and build edit specs for
 * their parameters. A type is taken from the descriptor's first field, or from the declared type
 * name when the descriptor has no fields.
 */
public class MBeanSignatures {

    private MBeanSignatures() {
    }

    /**
     * Returns a string describing the method with its return type and argument types. Uses the specified
     * {@link SignatureWriter} to add characters to the signature.
     */
    public static String describeOperation(MBeanOperationInfo mbeanOperationInfo, SignatureWriter signatureWriter) {
        StringBuilder sb = new StringBuilder();
        // The operation name comes before appendStart, so any start marker the writer adds sits
        // between the name and the opening parenthesis. If the writer adds nothing, a "reset"
        // operation with one parameter "n" whose type resolves to SimpleType.LONG and a return
        // type resolving to SimpleType.VOID renders as "reset(long n)void".
        signatureWriter.appendName(sb, mbeanOperationInfo.getName());
        signatureWriter.appendStart(sb);
        sb.append('(');
        // Commas go only between arguments, so an operation without parameters renders "()".
        boolean firstArgumentOfCurrentMethod = true;
        for (MBeanParameterInfo argInfo : mbeanOperationInfo.getSignature()) {
            if (firstArgumentOfCurrentMethod) {
                firstArgumentOfCurrentMethod = false;
            }
            else
                sb.append(", ");

            appendDescribedType(sb, argInfo.getDescriptor(), argInfo.getType());
            sb.append(' ');
            signatureWriter.appendName(sb, argInfo.getName());
        }
        sb.append(")");
        signatureWriter.appendReturnSeparator(sb);
        appendDescribedType(sb, mbeanOperationInfo.getDescriptor(), mbeanOperationInfo.getReturnType());
        signatureWriter.appendEnd(sb);
        return sb.toString();
    }


    /**
     * Returns a list of {@link ValueEditSpec}s, one for each parameter of the method
     */
    public static List<ValueEditSpec> parameterSpecs(MBeanOperationInfo mbeanOperationInfo, SignatureWriter signatureWriter) throws UnsupportedTypeException {
        List<ValueEditSpec> editSpecs = new ArrayList<ValueEditSpec>();
        for (MBeanParameterInfo argInfo : mbeanOperationInfo.getSignature()) {

            // This runs first and throws for a parameter that is not an open type, so callers get
            // either a spec for every parameter or none.
            OpenType openType = parameterOpenType(argInfo);
            String caption = describeParameter(argInfo, argInfo.getType(), signatureWriter);
            // The caption is built from the declared type name, and the initial value is the open
            // type's default from OpenTypes.
            ValueEditSpec valueEditSpec = new ValueEditSpec(openType, argInfo.getType(), caption, OpenTypes.defaultValue(openType));
            editSpecs.add(valueEditSpec);
        }
        return editSpecs;
    }

    /**
     * Returns the {@link OpenType} of the method's return type or null if it is not described by an {@link OpenType}.
     */
    public static OpenType returnOpenType(MBeanOperationInfo mbeanOperationInfo) {
        // Null rather than an exception, because a return type that is not an open type still has
        // to be displayable.
        Object descriptorValue = descriptorValue(mbeanOperationInfo.getDescriptor(), mbeanOperationInfo.getReturnType());
        if (descriptorValue instanceof OpenType)
            return (OpenType) descriptorValue;
        else
            return null;
    }

    /**
     * Returns the {@link OpenType} of the specified parameter.
     * @throws UnsupportedTypeException if the parameter is not described by an {@link OpenType}
     */
    private static OpenType parameterOpenType(MBeanParameterInfo argInfo) throws UnsupportedTypeException {
        Object descriptorValue = descriptorValue(argInfo.getDescriptor(), argInfo.getType());
        if (descriptorValue instanceof OpenType)
            return (OpenType) descriptorValue;
        else
            throw new UnsupportedTypeException();
    }

    /**
     * Creates the caption for the specified parameter using the name of the type and the specified argument name.
     */
    private static String describeParameter(MBeanParameterInfo argInfo, String type, SignatureWriter argumentNameAdapter) {
        StringBuilder sb = new StringBuilder();
        appendDescribedType(sb, argInfo.getDescriptor(), type);
        sb.append(' ');
        argumentNameAdapter.appendName(sb, argInfo.getName());
        return sb.toString();
    }

    /**
     * Appends a simple type name for the specified type to the {@link StringBuilder}. For {@link SimpleType}s,
     * the name of the primitive type is appended, arrays get their element type followed by brackets, and
     * tabular, composite and other types get a fixed placeholder.
     */
    private static void appendDescribedType(StringBuilder sb, Descriptor descriptor, String typeName) {
        Object descriptorValue = descriptorValue(descriptor, typeName);
        appendTypeName(sb, descriptorValue);
    }

    /**
     * Returns the value of the descriptor's first field, or the value derived from the type name with
     * {@link OpenTypes#fromTypeName(String)} if the descriptor has no fields.
     */
    private static Object descriptorValue(Descriptor descriptor, String typeName) {
        // Only the first reported field is consulted, whatever its name. The null check covers
        // descriptors that return no name array.
        String[] descriptorFieldNames = descriptor.getFieldNames();
        Object descriptorValue;
        if (descriptorFieldNames != null && descriptorFieldNames.length > 0)
            descriptorValue = descriptor.getFieldValue(descriptorFieldNames[0]);
        else {
            descriptorValue = OpenTypes.fromTypeName(typeName);
        }
        return descriptorValue;
    }

    private static void appendTypeName(StringBuilder sb, Object type) {
        // Arrays recurse into the element type and add one "[]" per dimension. For example, a
        // two-dimensional ArrayType over SimpleType.INTEGER renders as "int[][]".
        if (type instanceof ArrayType) {
            ArrayType arrayType = (ArrayType) type;
            appendTypeName(sb, arrayType.getElementOpenType());
            for (int i = 0; i < arrayType.getDimension(); ++i)
                sb.append("[]");
        } else if (type instanceof TabularType)
            sb.append("[Tabular]");
        else if (type instanceof CompositeType)
            sb.append("[Composite]");
        else if (type instanceof SimpleType) {
            SimpleType<?> simpleType = (SimpleType) type;
            sb.append(simpleTypeName(simpleType));
        } else
            sb.append("Object");
    }

    private static String simpleTypeName(SimpleType simpleType) {
        // Wrapper names are shown as their primitive, so "java.lang.Integer" becomes "int".
        // Non-wrapper classes keep their full name, because unwrap returns them unchanged, and
        // names with no loadable class keep the open type's name.
        String typeName = simpleType.getTypeName();
        try {
            Class<?> argumentClazz = Class.forName(typeName);
            Class<?> primitiveType = Primitives.unwrap(argumentClazz);
            typeName = primitiveType.getName();
        } catch (ClassNotFoundException e) {
            // fall back to the open type's own name
        }
        return typeName;
    }

}
