/*
 * Holds three boolean switches of a probe configuration on top of what ProbeConfig handles, and
 * moves them between an XML element and a generic package object in both directions. The fields
 * start at the DEFAULT_ values. Each reader passes the current field as the fallback, so a missing
 * key keeps the value already held. equals and hashCode look only at these three flags.
 */
package com.zendeno.agent.probe.apache5;

import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class SqlProbeConfig extends ProbeConfig {
    private static final String PREPARED_PARAMS_KEY = "preparedStatementParameters";
    private static final String REPLACE_LITERALS_KEY = "replaceUnpreparedLiterals";
    private static final String KEEP_LITERALS_KEY = "keepLiteralsForEvents";
    private static final boolean DEFAULT_PREPARED_PARAMS = false;
    private static final boolean DEFAULT_REPLACE_LITERALS = false;
    private static final boolean DEFAULT_KEEP_LITERALS = true;
    private boolean preparedStatementParams = false;
    private boolean replaceUnpreparedLiterals = false;
    private boolean keepLiteralsForEvents = true;

    public boolean getPreparedStatementParams() {
        return this.preparedStatementParams;
    }

    public void setPreparedStatementParams(boolean preparedStatementParams) {
        this.preparedStatementParams = preparedStatementParams;
    }

    public boolean getReplaceUnpreparedLiterals() {
        return this.replaceUnpreparedLiterals;
    }

    public void setReplaceUnpreparedLiterals(boolean replaceUnpreparedLiterals) {
        this.replaceUnpreparedLiterals = replaceUnpreparedLiterals;
    }

    public boolean getKeepLiteralsForEvents() {
        return this.keepLiteralsForEvents;
    }

    public void setKeepLiteralsForEvents(boolean keepLiteralsForEvents) {
        this.keepLiteralsForEvents = keepLiteralsForEvents;
    }

    @Override
    public void readConfig(XMLElement xmlElement) throws IOException {
        super.readConfig(xmlElement);
        // The base settings are read first. Each attribute lookup falls back to the current field,
        // so rereading a partial element changes only the keys it names.
        this.preparedStatementParams = xmlElement.getBooleanAttribute(PREPARED_PARAMS_KEY, this.preparedStatementParams);
        this.replaceUnpreparedLiterals = xmlElement.getBooleanAttribute(REPLACE_LITERALS_KEY, this.replaceUnpreparedLiterals);
        this.keepLiteralsForEvents = xmlElement.getBooleanAttribute(KEEP_LITERALS_KEY, this.keepLiteralsForEvents);
    }

    @Override
    public void readFromObject(Object packageObject) {
        this.preparedStatementParams = this.readBoolean(packageObject, PREPARED_PARAMS_KEY, this.preparedStatementParams);
        this.replaceUnpreparedLiterals = this.readBoolean(packageObject, REPLACE_LITERALS_KEY, this.replaceUnpreparedLiterals);
        this.keepLiteralsForEvents = this.readBoolean(packageObject, KEEP_LITERALS_KEY, this.keepLiteralsForEvents);
    }

    @Override
    public void writeToObject(Object packageObject) {
        // The last argument matches the DEFAULT_ constant of each key: false, false and true.
        this.writeBoolean(packageObject, PREPARED_PARAMS_KEY, this.preparedStatementParams, false);
        this.writeBoolean(packageObject, REPLACE_LITERALS_KEY, this.replaceUnpreparedLiterals, false);
        this.writeBoolean(packageObject, KEEP_LITERALS_KEY, this.keepLiteralsForEvents, true);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires an exact class match, so a subclass instance never equals a SqlProbeConfig even
        // when the flags agree.
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        SqlProbeConfig that = (SqlProbeConfig)o;
        if (this.preparedStatementParams != that.preparedStatementParams) {
            return false;
        }
        if (this.replaceUnpreparedLiterals != that.replaceUnpreparedLiterals) {
            return false;
        }
        return this.keepLiteralsForEvents == that.keepLiteralsForEvents;
    }

    @Override
    public int hashCode() {
        // Combines the three flags with multiplier 31: all true gives (1*31+1)*31+1 = 993, and all
        // false gives 0.
        int result = this.preparedStatementParams ? 1 : 0;
        result = 31 * result + (this.replaceUnpreparedLiterals ? 1 : 0);
        result = 31 * result + (this.keepLiteralsForEvents ? 1 : 0);
        return result;
    }
}
