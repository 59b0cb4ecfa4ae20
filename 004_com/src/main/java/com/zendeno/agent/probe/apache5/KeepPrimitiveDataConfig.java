/*
 * Holds one boolean probe setting, false by default, that can be loaded from an XML element or a
 * properties object and written back to properties. XML loading lets the parent configuration read
 * its own attributes first, and equality and hashing depend only on this flag and the exact class.
 */
package com.zendeno.agent.probe.apache5;

import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class KeepPrimitiveDataConfig extends ProbeConfig {
    private static final String KEEP_PRIMITIVE_KEY = "keepPrimitiveData";
    private static final boolean DEFAULT_KEEP_PRIMITIVE = false;

    private boolean keepPrimitiveData = DEFAULT_KEEP_PRIMITIVE;

    /**
     * Get keepPrimitiveData property.
     * @return whether primitive data is kept
     */
    public boolean getKeepPrimitiveData() {
        return keepPrimitiveData;
    }

    /**
     * Set keepPrimitiveData property.
     * @param keepPrimitiveData keep primitive data property.
     */
    public void setKeepPrimitiveData(boolean keepPrimitiveData) {
        this.keepPrimitiveData = keepPrimitiveData;
    }

    @Override
    public void readXml(XMLElement e) throws IOException {
        super.readXml(e);
        // The current value is passed as the fallback, so a missing attribute keeps whatever was
        // set before rather than resetting the flag to false.
        keepPrimitiveData = e.getBooleanAttribute(KEEP_PRIMITIVE_KEY, keepPrimitiveData);
    }

    @Override
    public void readProperties(Object properties) {
        keepPrimitiveData = readBoolean(properties, KEEP_PRIMITIVE_KEY, keepPrimitiveData);
    }

    @Override
    public void writeProperties(Object properties) {
        // The default is passed along with the current value so writeBoolean can compare the two.
        writeBoolean(properties, KEEP_PRIMITIVE_KEY, keepPrimitiveData, DEFAULT_KEEP_PRIMITIVE);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        KeepPrimitiveDataConfig config = (KeepPrimitiveDataConfig) o;

        if (keepPrimitiveData != config.keepPrimitiveData) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // True maps to 1 and false to 0, which agrees with equals, since that compares nothing but
        // this flag.
        return (keepPrimitiveData ? 1 : 0);
    }

}
