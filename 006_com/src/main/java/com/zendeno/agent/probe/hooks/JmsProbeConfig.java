/*
 * Holds the JMS probe settings: two flags that choose whether synchronous receives and
 * asynchronous listener deliveries are recorded, plus a resolver script that the Probe2 base keeps
 * under the jmsResolver key. readSettings loads the flags from settings XML, readFrom loads them
 * from a property object, and writeTo writes them back. JmsProbe.setConfiguration copies all three
 * into the running probe. Equality and the hash code depend on the two flags only.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.Script;

import java.io.IOException;

public class JmsProbeConfig extends Probe2
{
    public static final String RESOLVER_KEY = "jmsResolver";
    public static final String SYNCHRONOUS_KEY = "recordSynchronous";
    public static final String ASYNCHRONOUS_KEY = "recordAsynchronous";
    /**
     * Both flags default to true, and every read path below also falls back to true when a value
     * is absent.
     */
    private boolean recordSynchronous = true;
    private boolean recordAsynchronous = true;

    public Script getResolver() {
        return getScript(RESOLVER_KEY);
    }

    // ------------------------------------------------------------------------
    // Settings XML
    // ------------------------------------------------------------------------

    @Override
    public void readSettings(XMLElement probeElement) throws IOException {
        super.readSettings(probeElement);
        recordSynchronous = probeElement.getBooleanAttribute(SYNCHRONOUS_KEY, true);
        recordAsynchronous = probeElement.getBooleanAttribute(ASYNCHRONOUS_KEY, true);
    }

    // ------------------------------------------------------------------------
    // Scripted properties
    // ------------------------------------------------------------------------

    @Override
    public void readFrom(Object config) {
        // parseBoolean gives true only for "true" in any letter case, so a misspelt value such as
        // "yes" turns recording off, while an absent value keeps the "true" default.
        recordSynchronous = Boolean.parseBoolean(getProperty(config, SYNCHRONOUS_KEY, "true"));
        recordAsynchronous = Boolean.parseBoolean(getProperty(config, ASYNCHRONOUS_KEY, "true"));
    }

    @Override
    public void writeTo(Object config) {
        setProperty(config, SYNCHRONOUS_KEY, Boolean.toString(recordSynchronous));
        setProperty(config, ASYNCHRONOUS_KEY, Boolean.toString(recordAsynchronous));
    }

    public boolean getRecordSynchronous() {
        return recordSynchronous;
    }

    public void setRecordSynchronous(boolean recordSynchronous) {
        this.recordSynchronous = recordSynchronous;
    }

    public boolean getRecordAsynchronous() {
        return recordAsynchronous;
    }

    public void setRecordAsynchronous(boolean recordAsynchronous) {
        this.recordAsynchronous = recordAsynchronous;
    }

    // ------------------------------------------------------------------------
    // Configuration handling
    // ------------------------------------------------------------------------

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final JmsProbeConfig that = (JmsProbeConfig) o;

        if (recordAsynchronous != that.recordAsynchronous) return false;
        if (recordSynchronous != that.recordSynchronous) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        // Worked values: both flags true give 31 * 1 + 1 = 32, only synchronous gives 31, only
        // asynchronous gives 1, and neither gives 0, so the four combinations never collide.
        result = (recordSynchronous ? 1 : 0);
        result = 31 * result + (recordAsynchronous ? 1 : 0);
        return result;
    }

    @Override
    public String[] getPropertyNames() {
        // Only the resolver is exposed as a scripted property; the two flags travel through
        // readFrom and writeTo instead.
        return new String[] { RESOLVER_KEY };
    }

    @Override
    public Class[] getArgumentTypes(String propertyName) {
        // Every property takes one Object argument named "message", whatever its name; JmsProbe
        // evaluates the resolver with the intercepted message in that slot and casts the result to
        // String.
        return new Class[] { Object.class };
    }

    @Override
    public String[] getArgumentNames(String propertyName) {
        return new String[] { "message" };
    }

    @Override
    public Class getArgumentType(String propertyName) {
        return String.class;
    }
}
