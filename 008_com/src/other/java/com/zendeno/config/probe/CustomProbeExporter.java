/*
 * CustomProbeList that exports its probes' scripts in list order, wrapping each probe's output in
 * its own "Custom Probe" section of the writer.
 */
package com.zendeno.config.probe;

import com.app.ide.script.CompileException;
import com.zendeno.classpath.ConfigWriter;

import java.io.IOException;

public class CustomProbeExporter extends CustomProbeList {

    public void writeScripts(ConfigWriter exportWriter) throws IOException, CompileException {
        for (CustomProbe customProbe : getCustomProbes()) {
            exportWriter.beginSection("Custom Probe");
            customProbe.writeScripts(exportWriter);
            exportWriter.endSection();
        }
    }
}
