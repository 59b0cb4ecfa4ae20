/*
 * Holds the single keepPrimitiveData option for the MongoDB probe. readSettings loads it from an
 * XML attribute, readFrom loads it from a property object, and writeTo writes it back, always
 * under the same key and with false as the default. MongoDbProbe.setConfiguration reads it through
 * getKeepPrimitive.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class MongoProbeSettings extends Probe2 {
    private static final String KEEP_PRIMITIVE_KEY = "keepPrimitiveData";
    private boolean keepPrimitive = false;

    public boolean getKeepPrimitive() {
        return keepPrimitive;
    }

    public void setKeepPrimitive(boolean keepPrimitive) {
        this.keepPrimitive = keepPrimitive;
    }

    @Override
    public void readSettings(XMLElement el) throws IOException {
        super.readSettings(el);
        keepPrimitive = el.getBooleanAttribute(KEEP_PRIMITIVE_KEY, false);
    }

    @Override
    public void readFrom(Object properties) {
        // Boolean.parseBoolean yields true only for "true" in any letter case, so a missing or
        // malformed value reads as false.
        keepPrimitive = Boolean.parseBoolean(getProperty(properties, KEEP_PRIMITIVE_KEY, "false"));
    }

    @Override
    public void writeTo(Object userData) {
        setProperty(userData, KEEP_PRIMITIVE_KEY, Boolean.toString(keepPrimitive));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        MongoProbeSettings other = (MongoProbeSettings) obj;
        if (keepPrimitive != other.keepPrimitive) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return (keepPrimitive ? 1 : 0);
    }
}
