/*
 * Extends a trigger list with where trigger output goes, a log target and a file path. Both are
 * written as attributes on the output element after the inherited settings and read back in the
 * same order. logTriggers gives each trigger its own titled section in the config writer, in list
 * order.
 */
package com.zendeno.trigger;

import com.app.ide.script.CompileException;
import com.welneria.framework.util.XmlEnum;
import com.zendeno.classpath.ConfigWriter;

import java.io.IOException;
import java.util.List;

import org.jdom2.Element;

public class OutputSettings extends TriggerList implements CopyTarget {
    private LogTarget logTarget = LogTarget.STDOUT;
    private String logFile = "";

    public LogTarget getLogTarget() {
        return logTarget;
    }

    public void setLogTarget(LogTarget logTarget) {
        // Notification happens before assignment here, so while listeners run, the field still
        // holds the old target.
        notifyChange("logTarget", this.logTarget, logTarget);
        this.logTarget = logTarget;
    }

    public String getLogFile() {
        return logFile;
    }

    public void setLogFile(String logFile) {
        notifyStringChange("logFile", this.logFile, logFile);
        this.logFile = logFile;
    }

    @Override
    public void readSettings(Element outputElement) {
        super.readSettings(outputElement);
        // The current values serve as fallbacks when an attribute is absent; defaults are STDOUT
        // and the empty string.
        logTarget = (LogTarget) readEnum(outputElement, "logTarget", (Enum) logTarget);
        logFile = readStringAttribute(outputElement, "logFile", logFile);
    }

    @Override
    public void writeSettings(Element outputElement) {
        super.writeSettings(outputElement);
        writeEnum(outputElement, "logTarget", (XmlEnum) logTarget);
        writeAttribute(outputElement, "logFile", logFile);
    }

    @Override
    public void addTriggers(List<Trigger> triggers) {
        // Appends to the existing list without checking for triggers already present.
        getTriggers().addAll(triggers);
    }

    public void logTriggers(ConfigWriter configWriter) throws IOException, CompileException {
        for (Trigger trigger : getTriggers()) {
            // beginSection and endSection must pair up; if writeActionsTo throws, endSection is
            // not reached and the exception propagates.
            configWriter.beginSection("Trigger \"" + trigger.getDescription() + "\"");
            trigger.writeActionsTo(configWriter);
            configWriter.endSection();
        }
    }
}
