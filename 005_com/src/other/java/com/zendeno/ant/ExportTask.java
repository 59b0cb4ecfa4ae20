/*
 * Ant task whose nested view elements join the inherited export-part list, and whose optional
 * snapshot file is passed with the inherited settings into each config it builds.
 */
package com.zendeno.ant;

import com.zendeno.buildtools.f;

import java.io.File;
import java.util.List;

public class ExportTask extends AbstractExportTask
{
    private File snapshotFile;

    public void setSnapshotFile(File snapshotFile)
    {
        this.snapshotFile = snapshotFile;
    }

    /**
     * Ant calls this once per nested view element, after configuring it.
     */
    public void addConfiguredView(ExportPart exportPart)
    {
        getExportParts().add(exportPart);
    }
    
    @Override
    protected f createConfig(File jaReportDir, String sessionName,
            File projectDir, boolean diffEnabled, String xmxLimit, List<com.zendeno.buildtools.a.a_2> openViews)
    {
        // snapshotFile is still null here if the attribute was never set.
        return new f(jaReportDir, sessionName, projectDir, diffEnabled, xmxLimit, openViews, snapshotFile);
    }
}
