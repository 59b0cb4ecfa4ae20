/*
 * Enumerates what happens when the profiled JVM exits. Each constant has an XML value, an id from
 * 1 to 3 and a description that toString returns.
 */
package com.zendeno.core.request;

import com.welneria.framework.enums.IdProvider;
import com.welneria.framework.util.XmlEnum;
import com.welneria.framework.enums.XmlEnumType;

@XmlEnumType(name = "VM_EXIT_HANDLING")
public enum VmExitHandling implements IdProvider, XmlEnum {
    NONE("none", 1, "Let the JVM exit and disconnect"),
    KEEP_ALIVE("keepAlive", 2, "Keep the VM alive for profiling"),
    SAVE_SNAPSHOT("saveSnapshot", 3, "Save and immediately open a snapshot");
    
    private VmExitHandling(String xmlValue, int id, String description) {
        this.xmlValue = xmlValue;
        this.id = id;
        this.description = description;
    }
    
    @Override
    public int getId() {
        return id;
    }
    
    @Override
    public String getXMLValue() {
        return xmlValue;
    }
    
    /**
     * Returns a fresh array of all three constants; getXMLEnums passes this same result to the XML
     * enum support.
     */
    public VmExitHandling[] getValues() {
        return values();
    }
    
    @Override
    public String toString() {
        return description;
    }
    
    @Override
    public Enum[] getXMLEnums() {
        return getValues();
    }
    
    private String xmlValue;
    
    private int id;
    
    private String description;
}
