/*
 * Remembers four directories, for exports, snapshots, JWS files and settings exports, as strings
 * that stay empty until set or read. They are stored as values on the element the caller passes
 * in, and readSettings reads the same four keys that writeSettings writes, passing each current
 * path as the default.
 */
package com.zendeno.export;

import com.zendeno.settings.PathListSupport;

import org.jdom2.Element;

public class ExportPaths extends PathListSupport {
    private static final String EXPORT_KEY = "export";
    private static final String SNAPSHOTS_KEY = "snapshots";
    private static final String JWS_KEY = "jws";
    private static final String SETTINGS_EXPORT_KEY = "settingsExport";

    /**
     * An empty string means no directory has been chosen; nothing here checks that a path exists.
     */
    private String exportDir = "";
    private String snapshotsDir = "";
    private String jwsDir = "";
    private String settingsExportDir = "";

    public String getExportDir() {
        return exportDir;
    }

    public void setExportDir(final String exportDir) {
        this.exportDir = exportDir;
    }

    public String getSnapshotsDir() {
        return snapshotsDir;
    }

    public void setSnapshotsDir(final String snapshotsDir) {
        this.snapshotsDir = snapshotsDir;
    }

    public String getJwsDir() {
        return jwsDir;
    }

    public void setJwsDir(final String jwsDir) {
        this.jwsDir = jwsDir;
    }

    public String getSettingsExportDir() {
        return settingsExportDir;
    }

    public void setSettingsExportDir(final String settingsExportDir) {
        this.settingsExportDir = settingsExportDir;
    }

    /**
     * AppSettings wraps this output in its directoryPresets element, so these short keys only need
     * to be unique within that element.
     */
    @Override
    public void writeSettings(final Element element) {
        writeString(element, EXPORT_KEY, exportDir);

        writeString(element, SNAPSHOTS_KEY, snapshotsDir);

        writeString(element, JWS_KEY, jwsDir);

        writeString(element, SETTINGS_EXPORT_KEY, settingsExportDir);

    }

    @Override
    public void readSettings(final Element element) {
        exportDir = readString(element, EXPORT_KEY, exportDir);

        snapshotsDir = readString(element, SNAPSHOTS_KEY, snapshotsDir);

        jwsDir = readString(element, JWS_KEY, jwsDir);

        settingsExportDir = readString(element, SETTINGS_EXPORT_KEY, settingsExportDir);

    }

}

// Local Variables:
// c-basic-offset: 4
// tab-width: 8
// End:
