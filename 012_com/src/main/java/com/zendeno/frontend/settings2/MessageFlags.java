/*
 * Stores ten on/off switches for warning and notice messages and persists them through the
 * ConfigNode base class. writeConfig and readConfig go through the same ten keys, so a flag
 * round-trips under one name. reset returns every switch to its field-initializer value. Adding a
 * flag means touching the key constants, the fields, reset, writeConfig and readConfig, with
 * accessors as needed.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.model.ConfigNode;

import org.jdom.Element;

public class MessageFlags extends ConfigNode {

    /**
     * Each key constant names its flag in both writeConfig and readConfig. Renaming one changes
     * where that flag is stored.
     */
    private static final String FROZEN_WARNING_KEY = "frozenWarning";
    private static final String SESSION_OPEN_WARNING_KEY = "sessionOpenWarning";
    private static final String EMPTY_CLASS_PATH_WARNING_KEY = "emptyClassPathWarning";
    private static final String PARSE_PATH_WARNING_KEY = "parsePathWarning";
    private static final String TOMCAT_NOTICE_KEY = "tomcatNotice";
    private static final String VM_EXIT_WARNING_KEY = "vmExitWarning";
    private static final String VM_CRASH_WARNING_KEY = "vmCrashWarning";
    private static final String RECORD_MEMORY_WARNING_KEY = "recordMemoryWarning";
    private static final String CONFIG_SYNC_MESSAGE_KEY = "configSyncMessage";
    private static final String CALL_TRACER_WARNING_KEY = "callTracerWarning";

    /**
     * Every flag starts true. These initializers are the only place defaults are defined, because
     * reset copies them from a new instance.
     */
    private boolean frozenWarningEnabled = true;
    private boolean sessionOpenWarningEnabled = true;
    private boolean emptyClassPathWarningEnabled = true;
    private boolean parsePathWarningEnabled = true;
    private boolean tomcatNoticeEnabled = true;
    private boolean vmExitWarningEnabled = true;
    private boolean vmCrashWarningEnabled = true;
    private boolean recordMemoryWarningEnabled = true;
    private boolean configSyncMessageEnabled = true;
    private boolean callTracerWarningEnabled = true;

    public void reset() {
        // Builds a fresh instance to read the initializer defaults instead of repeating the
        // literals. For example, after setVmCrashWarning(false), reset sets it back to true.
        MessageFlags mf = new MessageFlags();
        frozenWarningEnabled = mf.frozenWarningEnabled;
        sessionOpenWarningEnabled = mf.sessionOpenWarningEnabled;
        emptyClassPathWarningEnabled = mf.emptyClassPathWarningEnabled;
        parsePathWarningEnabled = mf.parsePathWarningEnabled;
        tomcatNoticeEnabled = mf.tomcatNoticeEnabled;
        vmExitWarningEnabled = mf.vmExitWarningEnabled;
        vmCrashWarningEnabled = mf.vmCrashWarningEnabled;
        recordMemoryWarningEnabled = mf.recordMemoryWarningEnabled;
        configSyncMessageEnabled = mf.configSyncMessageEnabled;
        callTracerWarningEnabled = mf.callTracerWarningEnabled;
    }

    /**
     * The getters and setters only read or assign their field, with no checks and no side effects.
     */
    public boolean isFrozenWarning() {
        return frozenWarningEnabled;
    }

    public void setFrozenWarning(boolean flag) {
        frozenWarningEnabled = flag;
    }

    public boolean isSessionOpenWarning() {
        return sessionOpenWarningEnabled;
    }

    public void setSessionOpenWarning(boolean flag) {
        sessionOpenWarningEnabled = flag;
    }

    public boolean isEmptyClassPathWarning() {
        return emptyClassPathWarningEnabled;
    }

    public void setEmptyClassPathWarning(boolean flag) {
        emptyClassPathWarningEnabled = flag;
    }

    public boolean isParsePathWarning() {
        return parsePathWarningEnabled;
    }

    public void setParsePathWarning(boolean flag) {
        parsePathWarningEnabled = flag;
    }

    public boolean isTomcatNotice() {
        return tomcatNoticeEnabled;
    }

    public void setTomcatNotice(boolean flag) {
        tomcatNoticeEnabled = flag;
    }

    public boolean isVmExitWarning() {
        return vmExitWarningEnabled;
    }

    public void setVmExitWarning(boolean flag) {
        vmExitWarningEnabled = flag;
    }

    public boolean isVmCrashWarning() {
        return vmCrashWarningEnabled;
    }

    public void setVmCrashWarning(boolean flag) {
        vmCrashWarningEnabled = flag;
    }

    public boolean isRecordMemoryWarning() {
        return recordMemoryWarningEnabled;
    }

    public void setRecordMemoryWarning(boolean flag) {
        recordMemoryWarningEnabled = flag;
    }

    public boolean isConfigSyncMessage() {
        return configSyncMessageEnabled;
    }

    public boolean isCallTracerWarning() {
        return callTracerWarningEnabled;
    }

    /**
     * The parameter has the same name as the field, so the assignment needs this. to reach the
     * field.
     */
    public void setCallTracerWarning(boolean callTracerWarningEnabled) {
        this.callTracerWarningEnabled = callTracerWarningEnabled;
    }

    public void setConfigSyncMessage(boolean flag) {
        configSyncMessageEnabled = flag;
    }

    /**
     * Writes all ten flags in a fixed order, with one writeBoolean call per key.
     */
    public void writeConfig(Element root) {
        writeBoolean(root, FROZEN_WARNING_KEY, frozenWarningEnabled);
        writeBoolean(root, SESSION_OPEN_WARNING_KEY, sessionOpenWarningEnabled);
        writeBoolean(root, EMPTY_CLASS_PATH_WARNING_KEY, emptyClassPathWarningEnabled);
        writeBoolean(root, PARSE_PATH_WARNING_KEY, parsePathWarningEnabled);
        writeBoolean(root, TOMCAT_NOTICE_KEY, tomcatNoticeEnabled);
        writeBoolean(root, VM_EXIT_WARNING_KEY, vmExitWarningEnabled);
        writeBoolean(root, VM_CRASH_WARNING_KEY, vmCrashWarningEnabled);
        writeBoolean(root, RECORD_MEMORY_WARNING_KEY, recordMemoryWarningEnabled);
        writeBoolean(root, CONFIG_SYNC_MESSAGE_KEY, configSyncMessageEnabled);
        writeBoolean(root, CALL_TRACER_WARNING_KEY, callTracerWarningEnabled);
    }

    public void readConfig(Element root) {
        // Each read passes the field's current value along with its key. Calling reset before
        // readConfig therefore makes the initializer defaults that value.
        frozenWarningEnabled = readBoolean(root, FROZEN_WARNING_KEY, frozenWarningEnabled);
        sessionOpenWarningEnabled = readBoolean(root, SESSION_OPEN_WARNING_KEY, sessionOpenWarningEnabled);
        emptyClassPathWarningEnabled = readBoolean(root, EMPTY_CLASS_PATH_WARNING_KEY, emptyClassPathWarningEnabled);
        parsePathWarningEnabled = readBoolean(root, PARSE_PATH_WARNING_KEY, parsePathWarningEnabled);
        tomcatNoticeEnabled = readBoolean(root, TOMCAT_NOTICE_KEY, tomcatNoticeEnabled);
        vmExitWarningEnabled = readBoolean(root, VM_EXIT_WARNING_KEY, vmExitWarningEnabled);
        vmCrashWarningEnabled = readBoolean(root, VM_CRASH_WARNING_KEY, vmCrashWarningEnabled);
        recordMemoryWarningEnabled = readBoolean(root, RECORD_MEMORY_WARNING_KEY, recordMemoryWarningEnabled);
        configSyncMessageEnabled = readBoolean(root, CONFIG_SYNC_MESSAGE_KEY, configSyncMessageEnabled);
        callTracerWarningEnabled = readBoolean(root, CALL_TRACER_WARNING_KEY, callTracerWarningEnabled);
    }
}
