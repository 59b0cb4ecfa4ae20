/*
 * Holds one setting, whether prepared statement parameters are captured. readSettings loads it
 * from a settings XML attribute, readFrom loads it from a property object, and writeTo writes it
 * back as "true" or "false"; equality and the hash code (1 or 0) follow this flag alone.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class PreparedStatementConfig
        extends Probe2
{
    private static final String PARAMETERS_KEY = "preparedStatementParameters";
    private boolean captureParameters;

    public boolean getCaptureParameters() {
        return captureParameters;
    }

    public void setCaptureParameters(boolean captureParameters) {
        this.captureParameters = captureParameters;
    }

    @Override
    public void readSettings(XMLElement element) throws IOException {
        super.readSettings(element);
        captureParameters = element.getBooleanAttribute(PARAMETERS_KEY, false);
    }

    @Override
    public void readFrom(Object o) {
        // A missing property yields "", and Boolean.valueOf("") is false, which matches the false
        // default used for the XML attribute.
        captureParameters = Boolean.valueOf(getProperty(o, PARAMETERS_KEY, ""));
    }

    @Override
    public void writeTo(Object o) {
        setProperty(o, PARAMETERS_KEY, Boolean.toString(captureParameters));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || this.getClass() != obj.getClass()) return false;

        final PreparedStatementConfig other = (PreparedStatementConfig) obj;
        if (this.captureParameters != other.captureParameters) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return this.captureParameters ? 1 : 0;
    }
}
