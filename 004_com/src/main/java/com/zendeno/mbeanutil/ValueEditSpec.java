package com.zendeno.mbeanutil;

import com.google.common.primitives.Primitives;

import java.util.Set;

import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * Holds data for a value edit operation that is derived from method arguments.
 */
public class ValueEditSpec {
    private OpenType openType;
    private String typeName;
    private String caption;
    private Object initialValue;

    public ValueEditSpec(OpenType openType, String typeName, String caption, Object initialValue) {
        this.openType = openType;
        this.typeName = typeName;
        this.caption = caption;
        this.initialValue = initialValue;
    }

    public OpenType getOpenType() {
        return openType;
    }

    /**
     * Returns the name of the the parameter type.
     */
    public String getTypeName() {
        return typeName;
    }

    /**
     * The human readable description of the parameter type and name.
     */
    public String getCaption() {
        return caption;
    }

    /**
     * The initial value for editing this parameter.
     */
    public Object getInitialValue() {
        return initialValue;
    }

    /**
     * Checks if this {@link ValueEditSpec} matches the specified {@link SimpleType}: either its open type is that
     * {@link SimpleType}, or the type name equals the name of the {@link SimpleType} or the name of its primitive type.
     */
    public boolean matchesSimpleType(SimpleType simpleType) {
        // Identity covers the case where the spec was built from this exact SimpleType.
        if (openType == simpleType)
            return true;
        String argumentTypeName = simpleType.getTypeName();
        try {
            // SimpleType.INTEGER matches a type name of either "java.lang.Integer" or "int". A
            // type name whose class cannot be loaded only matches if the names are equal.
            return typeName.equals(argumentTypeName) || typeName.equals(Primitives.unwrap(Class.forName(argumentTypeName)).getName());
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns true if the type name is not the name of a primitive type.
     */
    public boolean isNonPrimitive() {
        // Guava's primitive set includes void, so "void" counts as primitive here. The raw cast
        // only adapts the generic type. "int" gives false and "java.lang.Integer" gives true.
        for (Class primitiveType : (Set<Class>) (Set) Primitives.allPrimitiveTypes())
            if (primitiveType.getName().equals(typeName))
                return false;
        return true;
    }

    @Override
    public String toString() {
        return "ValueEditSpec{" +
                "openType=" + openType +
                ", type='" + typeName + '\'' +
                ", caption='" + caption + '\'' +
                ", initialValue=" + initialValue +
                '}';
    }
}
