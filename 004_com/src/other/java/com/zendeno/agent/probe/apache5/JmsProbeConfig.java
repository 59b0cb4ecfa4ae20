/*
 * Configuration for the JMS probe: two switches, both on by default, for recording synchronous
 * receives and asynchronous deliveries, plus one script slot named jmsResolver. The flags are read
 * from XML or a package object with the current value as the fallback. They are written back with
 * true as the last argument, matching their defaults. The script methods declare that the script
 * takes a ScriptContext and the message object and returns a String.
 */
package com.zendeno.agent.probe.apache5;

import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.agent.scripts.JmsScript;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.ScriptContext;

import java.io.IOException;

public class JmsProbeConfig extends ProbeConfig {
    public static final String JMS_RESOLVER_KEY = "jmsResolver";
    public static final String RECORD_SYNCHRONOUS_KEY = "recordSynchronous";
    public static final String RECORD_ASYNCHRONOUS_KEY = "recordAsynchronous";
    private static final boolean DEFAULT_RECORD_SYNCHRONOUS = true;
    private static final boolean DEFAULT_RECORD_ASYNCHRONOUS = true;
    private boolean recordSynchronous = true;
    private boolean recordAsynchronous = true;

    public JmsScript getJmsResolver() {
        // The stored script is cast to JmsScript, the type that getScriptValueType declares for
        // this slot.
        return (JmsScript)this.getScript(JMS_RESOLVER_KEY);
    }

    @Override
    public void readConfig(XMLElement xmlElement) throws IOException {
        super.readConfig(xmlElement);
        // Each lookup falls back to the current field, so an absent attribute keeps the value
        // already held.
        this.recordSynchronous = xmlElement.getBooleanAttribute(RECORD_SYNCHRONOUS_KEY, this.recordSynchronous);
        this.recordAsynchronous = xmlElement.getBooleanAttribute(RECORD_ASYNCHRONOUS_KEY, this.recordAsynchronous);
    }

    @Override
    public void readFromObject(Object packageObject) {
        this.recordSynchronous = this.readBoolean(packageObject, RECORD_SYNCHRONOUS_KEY, this.recordSynchronous);
        this.recordAsynchronous = this.readBoolean(packageObject, RECORD_ASYNCHRONOUS_KEY, this.recordAsynchronous);
    }

    @Override
    public void writeToObject(Object packageObject) {
        this.writeBoolean(packageObject, RECORD_SYNCHRONOUS_KEY, this.recordSynchronous, true);
        this.writeBoolean(packageObject, RECORD_ASYNCHRONOUS_KEY, this.recordAsynchronous, true);
    }

    public boolean getRecordSynchronous() {
        return this.recordSynchronous;
    }

    public void setRecordSynchronous(boolean recordSynchronous) {
        this.recordSynchronous = recordSynchronous;
    }

    public boolean getRecordAsynchronous() {
        return this.recordAsynchronous;
    }

    public void setRecordAsynchronous(boolean recordAsynchronous) {
        this.recordAsynchronous = recordAsynchronous;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        JmsProbeConfig that = (JmsProbeConfig)o;
        // Only the two flags are compared; the script takes no part in equality or in the hash.
        if (this.recordAsynchronous != that.recordAsynchronous) {
            return false;
        }
        return this.recordSynchronous == that.recordSynchronous;
    }

    @Override
    public int hashCode() {
        // With both flags true the hash is 1*31+1 = 32; with both false it is 0.
        int result = this.recordSynchronous ? 1 : 0;
        result = 31 * result + (this.recordAsynchronous ? 1 : 0);
        return result;
    }

    @Override
    public String[] getScriptNames() {
        // The only script slot. The argument, return and value type methods below give the same
        // answer whatever name is passed.
        return new String[]{JMS_RESOLVER_KEY};
    }

    @Override
    public String[] getScriptArgTypes(String scriptName) {
        // Argument types in call order, paired by position with the names from getScriptArgNames.
        return new String[]{ScriptContext.class.getName(), Object.class.getName()};
    }

    @Override
    public String[] getScriptArgNames(String scriptName) {
        return new String[]{"scriptContext", "message"};
    }

    @Override
    public Class getScriptReturnType(String scriptName) {
        return String.class;
    }

    @Override
    public Class getScriptValueType(String scriptName) {
        return JmsScript.class;
    }
}
