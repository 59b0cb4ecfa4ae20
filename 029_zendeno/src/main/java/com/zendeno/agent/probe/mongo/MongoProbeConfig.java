/*
 * Adds one flag, keepPrimitiveData, to the Mongo probe configuration, false by default, read from
 * an XML attribute or a data object and written back under the same name.
 */
package com.zendeno.agent.probe.mongo;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class MongoProbeConfig extends ProbeConfiguration {
    private static final String KEEP_PRIMITIVE_DATA_ATTRIBUTE = "keepPrimitiveData";
    private static final boolean DEFAULT_KEEP_PRIMITIVE_DATA = false;

    private boolean keepPrimitiveData = DEFAULT_KEEP_PRIMITIVE_DATA;

    public boolean isKeepPrimitiveData() {
        return keepPrimitiveData;
    }

    public void setKeepPrimitiveData(boolean keepPrimitiveData) {
        this.keepPrimitiveData = keepPrimitiveData;
    }

    @Override
    public void readXml(XMLElement element) throws IOException {
        super.readXml(element);
        // The current value is the fallback, so an absent attribute leaves the flag unchanged.
        keepPrimitiveData = element.getBooleanAttribute(KEEP_PRIMITIVE_DATA_ATTRIBUTE, keepPrimitiveData);
    }

    @Override
    public void readData(Object dataObject) {
        keepPrimitiveData = readBoolean(dataObject, KEEP_PRIMITIVE_DATA_ATTRIBUTE, keepPrimitiveData);
    }

    @Override
    public void writeData(Object dataHolder) {
        writeBoolean(dataHolder, KEEP_PRIMITIVE_DATA_ATTRIBUTE, keepPrimitiveData, DEFAULT_KEEP_PRIMITIVE_DATA);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MongoProbeConfig that = (MongoProbeConfig) o;

        // Equality and hashCode use only this flag and the exact class; inherited settings take no
        // part, so two configs differing only there compare equal.
        if (keepPrimitiveData != that.keepPrimitiveData) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return (keepPrimitiveData ? 1 : 0);
    }
}
