/*
 * Holds one resource registered for output: the value, the writer that serializes it, the id under
 * which it is written and an optional type name. Its TypedValueInfo getters expose these values.
 */
package io.graphml.table;

import b.e.b.output.ElementWriter;

class ResourceEntry implements TypedValueInfo {

    private Object value;
    private ElementWriter serializer;
    private String resourceId;
    private String type;

    /**
     * @see TypedValueInfo#getType()
     */
    public String getType() {
        return type;
    }

    /**
     * The namespace argument becomes the id returned by getId, and typeName becomes the type.
     */
    public ResourceEntry(String namespace, String typeName, ElementWriter serializer, Object value){
        this.value = value;
        this.resourceId = namespace;
        this.serializer = serializer;
        this.type = typeName;
    }

    /**
     * @see TypedValueInfo#getId()
     */
    public String getId() {
        return resourceId;
    }

    /**
     * @see TypedValueInfo#getSerializer()
     */
    public ElementWriter getSerializer() {
        return serializer;
    }

    /**
     * @see TypedValueInfo#getValue()
     */
    public Object getValue() {
        return value;
    }

}
