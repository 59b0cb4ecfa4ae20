package com.zendeno.config.probe;

import com.app.ide.script.CompileException;
import com.zendeno.script.signature.ExportWriter;

import java.io.IOException;

/**
 * Writes the scripts of every probe in list order, each in its own "Custom Probe" section. An
 * empty list writes nothing.
 */
public class CustomProbeExporter extends CustomProbeList {

    public void writeScripts(ExportWriter exportWriter) throws IOException, CompileException {
        for (CustomProbe customProbe : getCustomProbes()) {
            exportWriter.beginSection("Custom Probe");
            customProbe.writeScripts(exportWriter);
            exportWriter.endSection();
        }
    }
}
