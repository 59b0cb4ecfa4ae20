package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.scripts.JmsScript;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.ScriptContext;

import java.io.IOException;

/**
 * Settings of the JMS probe: the script that names messages and which messages are recorded.
 */
public class JmsProbeConfiguration extends ProbeConfiguration {
    public static final String JMS_SCRIPT = "jmsResolver";
    private static final String CAPTURE_EMPTY_KEY = "captureEmpty";
    private static final String CAPTURE_MESSAGES_KEY = "captureMessages";

    private boolean captureEmpty = true;
    private boolean captureMessages = true;

    public JmsScript getScript() {
        return (JmsScript) getScript(JMS_SCRIPT);
    }

    public boolean isCaptureEmpty() {
        return captureEmpty;
    }

    public boolean isCaptureMessages() {
        return captureMessages;
    }

    @Override
    public void readXml(XMLElement xml) throws IOException {
        super.readXml(xml);
        captureEmpty = xml.getBooleanAttribute(CAPTURE_EMPTY_KEY, captureEmpty);
        captureMessages = xml.getBooleanAttribute(CAPTURE_MESSAGES_KEY, captureMessages);
    }

    @Override
    public String[] getScriptKeys() {
        return new String[] { JMS_SCRIPT };
    }

    @Override
    public String[] getScriptParameterTypes(String key) {
        return new String[] { ScriptContext.class.getName(), Object.class.getName() };
    }

    @Override
    public String[] getScriptParameterNames(String key) {
        return new String[] { "scriptContext", "message" };
    }

    @Override
    public Class getScriptReturnType(String key) {
        return String.class;
    }

    @Override
    public Class getScriptInterface(String key) {
        return JmsScript.class;
    }
}
