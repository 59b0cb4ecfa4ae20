package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

/**
 * Settings of the exception probe: whether exceptions that the filter drops are recorded too.
 */
public class ExceptionConfiguration extends ProbeConfiguration {
    private static final String RECORD_FILTERED_KEY = "recordFiltered";

    private boolean recordFiltered = false;

    /**
     * The flag the agent's exception recording is updated with.
     */
    public boolean getExceptionConfig() {
        return recordFiltered;
    }

    @Override
    public void readXml(XMLElement xml) throws IOException {
        super.readXml(xml);
        recordFiltered = xml.getBooleanAttribute(RECORD_FILTERED_KEY, recordFiltered);
    }
}
