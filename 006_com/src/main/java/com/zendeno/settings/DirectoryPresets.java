/*
 * Holds four directory paths, for exports, snapshots, jws and settings exports, and stores them as
 * string attributes on whichever element it is handed. All four start as empty strings. readFrom
 * replaces each one only from its own attribute, passing the current value as the fallback, and
 * writeTo emits all four every time. GeneralSettings wraps these attributes in its own
 * directoryPresets child element.
 */
package com.zendeno.settings;

import com.zendeno.session.SessionConfigBase;

import org.jdom2.Element;

public class DirectoryPresets extends SessionConfigBase
{
    /**
     * Despite the ELEMENT suffix, these four names are used as attribute names on the element
     * passed to writeTo and readFrom, not as child elements.
     */
    private static final String EXPORT_ELEMENT = "export";
    private static final String SNAPSHOTS_ELEMENT = "snapshots";
    private static final String JWS_ELEMENT = "jws";
    private static final String SETTINGS_EXPORT_ELEMENT = "settingsExport";

    private String exportDir = "";
    private String snapshotsDir = "";
    private String jwsDir = "";
    private String settingsExportDir = "";

    public String getExportDir()
    {
        return exportDir;
    }

    public void setExportDir(String exportDir)
    {
        this.exportDir = exportDir;
    }

    public String getSnapshotsDir()
    {
        return snapshotsDir;
    }

    public void setSnapshotsDir(String snapshotsDir)
    {
        this.snapshotsDir = snapshotsDir;
    }

    public String getJwsDir()
    {
        return jwsDir;
    }

    public void setJwsDir(String jwsDir)
    {
        this.jwsDir = jwsDir;
    }

    public String getSettingsExportDir()
    {
        return settingsExportDir;
    }

    public void setSettingsExportDir(String settingsExportDir)
    {
        this.settingsExportDir = settingsExportDir;
    }

    @Override
    public void writeTo(Element element)
    {
        writeAttribute(element, EXPORT_ELEMENT, exportDir);
        writeAttribute(element, SNAPSHOTS_ELEMENT, snapshotsDir);
        writeAttribute(element, JWS_ELEMENT, jwsDir);
        writeAttribute(element, SETTINGS_EXPORT_ELEMENT, settingsExportDir);
    }

    @Override
    public void readFrom(Element element)
    {
        exportDir = readString(element, EXPORT_ELEMENT, exportDir);
        snapshotsDir = readString(element, SNAPSHOTS_ELEMENT, snapshotsDir);
        jwsDir = readString(element, JWS_ELEMENT, jwsDir);
        settingsExportDir = readString(element, SETTINGS_EXPORT_ELEMENT, settingsExportDir);
    }
}
