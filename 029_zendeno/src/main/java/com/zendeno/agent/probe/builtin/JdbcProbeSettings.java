package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

/**
 * Settings of the JDBC probe: whether parameters of prepared statements are resolved, whether
 * literals in unprepared statements are replaced by question marks, and whether the events keep
 * the literals when they are replaced.
 */
public class JdbcProbeSettings extends ProbeConfiguration {
    private static final String RESOLVE_PREPARED_ATTRIBUTE = "resolvePreparedParameters";
    private static final String REPLACE_LITERALS_ATTRIBUTE = "replaceUnpreparedLiterals";
    private static final String KEEP_LITERALS_ATTRIBUTE = "keepLiteralsForEvents";
    private static final boolean DEFAULT_RESOLVE_PREPARED = false;
    private static final boolean DEFAULT_REPLACE_LITERALS = true;
    private static final boolean DEFAULT_KEEP_LITERALS = false;

    private boolean resolvePreparedParameters = DEFAULT_RESOLVE_PREPARED;
    private boolean replaceUnpreparedLiterals = DEFAULT_REPLACE_LITERALS;
    private boolean keepLiteralsForEvents = DEFAULT_KEEP_LITERALS;

    public boolean isResolvePreparedParameters() {
        return resolvePreparedParameters;
    }

    public void setResolvePreparedParameters(boolean resolvePreparedParameters) {
        this.resolvePreparedParameters = resolvePreparedParameters;
    }

    public boolean isReplaceUnpreparedLiterals() {
        return replaceUnpreparedLiterals;
    }

    public void setReplaceUnpreparedLiterals(boolean replaceUnpreparedLiterals) {
        this.replaceUnpreparedLiterals = replaceUnpreparedLiterals;
    }

    public boolean isKeepLiteralsForEvents() {
        return keepLiteralsForEvents;
    }

    public void setKeepLiteralsForEvents(boolean keepLiteralsForEvents) {
        this.keepLiteralsForEvents = keepLiteralsForEvents;
    }

    @Override
    public void readXml(XMLElement element) throws IOException {
        super.readXml(element);
        resolvePreparedParameters = element.getBooleanAttribute(RESOLVE_PREPARED_ATTRIBUTE, resolvePreparedParameters);
        replaceUnpreparedLiterals = element.getBooleanAttribute(REPLACE_LITERALS_ATTRIBUTE, replaceUnpreparedLiterals);
        keepLiteralsForEvents = element.getBooleanAttribute(KEEP_LITERALS_ATTRIBUTE, keepLiteralsForEvents);
    }

    @Override
    public void readData(Object dataObject) {
        resolvePreparedParameters = readBoolean(dataObject, RESOLVE_PREPARED_ATTRIBUTE, resolvePreparedParameters);
        replaceUnpreparedLiterals = readBoolean(dataObject, REPLACE_LITERALS_ATTRIBUTE, replaceUnpreparedLiterals);
        keepLiteralsForEvents = readBoolean(dataObject, KEEP_LITERALS_ATTRIBUTE, keepLiteralsForEvents);
    }

    @Override
    public void writeData(Object dataHolder) {
        writeBoolean(dataHolder, RESOLVE_PREPARED_ATTRIBUTE, resolvePreparedParameters, DEFAULT_RESOLVE_PREPARED);
        writeBoolean(dataHolder, REPLACE_LITERALS_ATTRIBUTE, replaceUnpreparedLiterals, DEFAULT_REPLACE_LITERALS);
        writeBoolean(dataHolder, KEEP_LITERALS_ATTRIBUTE, keepLiteralsForEvents, DEFAULT_KEEP_LITERALS);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        JdbcProbeSettings that = (JdbcProbeSettings) o;
        return resolvePreparedParameters == that.resolvePreparedParameters
                && replaceUnpreparedLiterals == that.replaceUnpreparedLiterals
                && keepLiteralsForEvents == that.keepLiteralsForEvents;
    }

    @Override
    public int hashCode() {
        return (resolvePreparedParameters ? 4 : 0) + (replaceUnpreparedLiterals ? 2 : 0) + (keepLiteralsForEvents ? 1 : 0);
    }
}
