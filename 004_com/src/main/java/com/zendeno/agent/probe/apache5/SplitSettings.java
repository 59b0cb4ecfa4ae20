/*
 * Holds four probe options: whether to split, which SplitType to split by, and whether to record
 * the client side and the server side. Each starts from the defaults declared below. loadFromXml
 * and loadFromObject both route the two split attributes through applySplit and keep the current
 * value of any attribute that is absent. saveToObject writes all four options under the same
 * attribute names. equals and hashCode use the same four fields.
 */
package com.zendeno.agent.probe.apache5;

import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class SplitSettings extends ProbeConfig {

    private static final String SPLIT_ATTR = "split";
    private static final String SPLIT_TYPE_ATTR = "splitType";
    private static final String RECORD_CLIENT_ATTR = "recordClient";
    private static final String RECORD_SERVER_ATTR = "recordServer";

    public static final boolean DEFAULT_SPLIT = true;

    public static final SplitType DEFAULT_SPLIT_TYPE = SplitType.IP;

    private static final boolean DEFAULT_RECORD_CLIENT = true;

    private static final boolean DEFAULT_RECORD_SERVER = true;

    private boolean split = DEFAULT_SPLIT;

    private SplitType splitType = DEFAULT_SPLIT_TYPE;

    private boolean recordClient = DEFAULT_RECORD_CLIENT;

    private boolean recordServer = DEFAULT_RECORD_SERVER;

    public SplitSettings() {
    }

    public boolean isSplit() {
        return split;
    }

    public void setSplit( boolean split ) {
        this.split = split;
    }

    public SplitType getSplitType() {
        return splitType;
    }

    public void setSplitType( SplitType splitType ) {
        this.splitType = splitType;
    }

    public boolean isRecordClient() {
        return recordClient;
    }

    public void setRecordClient( boolean recordClient ) {
        this.recordClient = recordClient;
    }

    public boolean isRecordServer() {
        return recordServer;
    }

    public void setRecordServer( boolean recordServer ) {
        this.recordServer = recordServer;
    }

    @Override
    public void loadFromXml( XMLElement element ) throws IOException {
        // The base class reads its own attributes first. The defaults passed below are the current
        // field values, so an absent attribute leaves that option unchanged.
        super.loadFromXml(element);
        // The split type defaults to an empty string, which matches no SplitType key or alias, so
        // fromString keeps the current type.
        applySplit(
                element.getStringAttribute(SPLIT_ATTR, Boolean.toString(split)),
                element.getStringAttribute(SPLIT_TYPE_ATTR, ""));
        recordClient = element.getBooleanAttribute(RECORD_CLIENT_ATTR, recordClient);
        recordServer = element.getBooleanAttribute(RECORD_SERVER_ATTR, recordServer);
    }

    @Override
    public void loadFromObject( Object object ) {
        // Reads the same attributes the same way as loadFromXml, through the shared applySplit
        // step.
        applySplit(
                readString(object, SPLIT_ATTR, Boolean.toString(split)),
                readString(object, SPLIT_TYPE_ATTR, ""));
        recordClient = readBoolean(object, RECORD_CLIENT_ATTR, recordClient);
        recordServer = readBoolean(object, RECORD_SERVER_ATTR, recordServer);
    }

    // a numeric split value also selects the split type
    private void applySplit( String valueStr, String splitTypeStr ) {
        // A value starting with a digit turns split on unless that digit is '0', and the whole
        // string becomes the type lookup. For example, "2" gives split true and IP_AND_PORT
        // through alias "2". "0" gives split false and, matching nothing, keeps the current type.
        if( valueStr.length() > 0 && Character.isDigit(valueStr.charAt(0)) ) {
            split = (valueStr.charAt(0) != '0');
            splitTypeStr = valueStr;
        } else {
            // Boolean.parseBoolean gives true only for "true" in any letter case, so an empty or
            // misspelled value turns splitting off.
            split = Boolean.parseBoolean(valueStr);
        }
        splitType = SplitType.fromString(splitTypeStr, splitType);
    }

    @Override
    public void saveToObject( Object object ) {
        // split is written only as a boolean. A type chosen through a numeric split value
        // therefore survives a save and reload through the separate splitType attribute, which is
        // written by its key.
        writeBoolean(object, SPLIT_ATTR, split, true);
        writeString(
                object,
                SPLIT_TYPE_ATTR,
                splitType.getKey(),
                DEFAULT_SPLIT_TYPE.getKey());
        writeBoolean(
                object,
                RECORD_CLIENT_ATTR,
                recordClient,
                true);
        writeBoolean(
                object,
                RECORD_SERVER_ATTR,
                recordServer,
                true);
    }

    public boolean equals( Object o ) {
        if( this == o ) {
            return true;
        }
        if( !(o instanceof SplitSettings) ) {
            return false;
        }

        SplitSettings that = (SplitSettings) o;

        if( recordClient != that.recordClient ) {
            return false;
        }
        if( recordServer != that.recordServer ) {
            return false;
        }
        if( split != that.split ) {
            return false;
        }
        if( splitType != that.splitType ) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        int b = split ? 1 : 0;
        // Folds the same four fields that equals compares with a multiplier of 31, so objects that
        // are equal get equal hashes.
        int x = 31 * (31 * (31 * splitType.hashCode() + b) + (recordClient ? 1 : 0)) + (recordServer ? 1 : 0);

        return x;
    }
}
