/*
 * Holds three directory paths, for exports, snapshots and jws files, and moves them to and from a
 * JDOM element through the writeString and readString helpers inherited from ConfigNode.
 * JvmRegistry owns one instance and hands it its own directoryPresets element, so the tag names
 * here only need to be unique inside that element.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.model.ConfigNode;

import org.jdom.Element;

/**
 * Preset directories for exports, snapshots and JWS files.
 *
 */
public class DirectoryPresets extends ConfigNode {

    private static final String EXPORT_TAG = "export";
    private static final String SNAPSHOTS_TAG = "snapshots";
    private static final String JWS_TAG = "jws";

    private String exportDir;
    private String snapshotsDir;
    private String jwsDir;

    /**
     * All three paths start as empty strings rather than null; these are the values readConfig
     * passes on as defaults on the first load.
     */
    public DirectoryPresets() {
        exportDir = "";
        snapshotsDir = "";
        jwsDir = "";
    }

    public String getExportDir() {
        return exportDir;
    }

    public void setExportDir(String exportDir) {
        this.exportDir = exportDir;
    }

    public String getSnapshotsDir() {
        return snapshotsDir;
    }

    public void setSnapshotsDir(String snapshotsDir) {
        this.snapshotsDir = snapshotsDir;
    }

    public String getJwsDir() {
        return jwsDir;
    }

    public void setJwsDir(String jwsDir) {
        this.jwsDir = jwsDir;
    }

    public void writeConfig(Element rootElm) {
        writeString(rootElm, EXPORT_TAG, exportDir);
        writeString(rootElm, SNAPSHOTS_TAG, snapshotsDir);
        writeString(rootElm, JWS_TAG, jwsDir);
    }

    public void readConfig(Element rootElm) {
        exportDir = readString(rootElm, EXPORT_TAG, exportDir);
        snapshotsDir = readString(rootElm, SNAPSHOTS_TAG, snapshotsDir);
        jwsDir = readString(rootElm, JWS_TAG, jwsDir);
    }

}
