package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

/**
 * Settings of a probe that can also record in filtered methods, such as the exception probe.
 */
public class FilteredMethodsSettings extends ProbeConfiguration {
    private static final String RECORD_IN_FILTERED_ATTRIBUTE = "recordInFilteredMethods";
    private static final boolean DEFAULT_RECORD_IN_FILTERED = false;

    private boolean recordExceptionsInFilteredMethods = DEFAULT_RECORD_IN_FILTERED;

    public boolean isRecordExceptionsInFilteredMethods() {
        return recordExceptionsInFilteredMethods;
    }

    public void setRecordExceptionsInFilteredMethods(boolean recordExceptionsInFilteredMethods) {
        this.recordExceptionsInFilteredMethods = recordExceptionsInFilteredMethods;
    }

    @Override
    public void readXml(XMLElement element) throws IOException {
        super.readXml(element);
        recordExceptionsInFilteredMethods = element.getBooleanAttribute(RECORD_IN_FILTERED_ATTRIBUTE, recordExceptionsInFilteredMethods);
    }

    @Override
    public void readData(Object dataObject) {
        recordExceptionsInFilteredMethods = readBoolean(dataObject, RECORD_IN_FILTERED_ATTRIBUTE, recordExceptionsInFilteredMethods);
    }

    @Override
    public void writeData(Object dataHolder) {
        writeBoolean(dataHolder, RECORD_IN_FILTERED_ATTRIBUTE, recordExceptionsInFilteredMethods, DEFAULT_RECORD_IN_FILTERED);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o != null && getClass() == o.getClass()
                && recordExceptionsInFilteredMethods == ((FilteredMethodsSettings) o).recordExceptionsInFilteredMethods);
    }

    @Override
    public int hashCode() {
        return recordExceptionsInFilteredMethods ? 1 : 0;
    }
}
