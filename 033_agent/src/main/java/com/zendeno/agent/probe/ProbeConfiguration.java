package com.zendeno.agent.probe;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import org.jdom2.Element;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the probes' own settings. configure hands the probe's XML element to the read hooks; the
 * probe configurations override these hooks under several names, so each hook of a family calls the
 * next and every override is reached once. The settings objects are the frontend's XML elements
 * (org.jdom2.Element); a value equal to its default is not written.
 */
public abstract class ProbeConfiguration {

    private static final String[] NO_NAMES = new String[0];

    /** Compiled scripts by key. */
    private final Map<String, Object> scripts = new HashMap<>();

    /**
     * Applies the probe's settings: an XML element from the profiling settings, or a settings object.
     */
    public void configure(Object parameter) throws IOException {
        if (parameter instanceof XMLElement) {
            readXml((XMLElement) parameter);
        } else {
            update(parameter);
        }
    }

    public void update(Object parameter) {
        readSettings(parameter);
    }

    // ---- XML

    public void readXml(XMLElement element) throws IOException {
        readFromXml(element);
    }

    public void readFromXml(XMLElement element) throws IOException {
        read(element);
    }

    public void read(XMLElement element) throws IOException {
    }

    // ---- settings objects

    public void readSettings(Object source) {
        readPreferences(source);
    }

    public void readPreferences(Object source) {
        load(source);
    }

    public void load(Object source) {
        readFrom(source);
    }

    public void readFrom(Object source) {
        readData(source);
    }

    public void readData(Object source) {
    }

    public void writeSettings(Object target) {
        writePreferences(target);
    }

    public void writePreferences(Object target) {
        store(target);
    }

    public void store(Object target) {
        writeTo(target);
    }

    public void writeTo(Object target) {
        writeData(target);
    }

    public void writeData(Object target) {
    }

    protected String readAttribute(Object source, String key, String defaultValue) {
        String value = ((Element) source).getAttributeValue(key);
        return value == null ? defaultValue : value;
    }

    protected String getStringValue(Object source, String key, String defaultValue) {
        return readAttribute(source, key, defaultValue);
    }

    protected boolean readBoolean(Object source, String key, boolean defaultValue) {
        String value = ((Element) source).getAttributeValue(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    protected boolean loadBoolean(Object source, String key, boolean defaultValue) {
        return readBoolean(source, key, defaultValue);
    }

    protected boolean getBooleanValue(Object source, String key, boolean defaultValue) {
        return readBoolean(source, key, defaultValue);
    }

    protected void writeAttribute(Object target, String key, String value, String defaultValue) {
        Element element = (Element) target;
        if (value == null || value.equals(defaultValue)) {
            element.removeAttribute(key);
        } else {
            element.setAttribute(key, value);
        }
    }

    protected void putStringValue(Object target, String key, String value, String defaultValue) {
        writeAttribute(target, key, value, defaultValue);
    }

    protected void writeBoolean(Object target, String key, boolean value, boolean defaultValue) {
        writeAttribute(target, key, String.valueOf(value), String.valueOf(defaultValue));
    }

    protected void storeBoolean(Object target, String key, boolean value, boolean defaultValue) {
        writeBoolean(target, key, value, defaultValue);
    }

    protected void putBooleanValue(Object target, String key, boolean value, boolean defaultValue) {
        writeBoolean(target, key, value, defaultValue);
    }

    // ---- scripts: a probe with scripts names their keys and signatures

    public void setScript(String key, Object script) {
        scripts.put(key, script);
    }

    public Object getScript(String key) {
        return scripts.get(key);
    }

    public Object getScriptInstance(String key) {
        return getScript(key);
    }

    public String[] getScriptKeys() {
        return NO_NAMES;
    }

    public String[] getScriptParameterTypes(String key) {
        return NO_NAMES;
    }

    public String[] getScriptParameterNames(String key) {
        return NO_NAMES;
    }

    public Class getScriptReturnType(String key) {
        return Object.class;
    }

    public Class getScriptClass(String key) {
        return getScriptInterface(key);
    }

    public Class getScriptInterface(String key) {
        return null;
    }

    public boolean isScriptEnabled(String key) {
        return isScriptActive(key);
    }

    public boolean isScriptActive(String key) {
        return false;
    }
}
