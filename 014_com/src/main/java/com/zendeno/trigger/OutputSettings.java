package com.zendeno.trigger;

import com.welneria.editor.source.ScriptCompileException;
import com.welneria.framework.util.XmlEnum;
import com.zendeno.classpath.ConfigWriter;

import java.io.IOException;

import org.jdom2.Element;

public class OutputSettings extends TriggerList {
    private LogTarget logTarget = LogTarget.STDOUT;
    private String logFile = "";

    public LogTarget getLogTarget() {
        return logTarget;
    }

    public void setLogTarget(LogTarget logTarget) {
        // The change is reported before the field is assigned, so the getter still returns the old
        // value at that point.
        notifyChange("logTarget", this.logTarget, logTarget);
        this.logTarget = logTarget;
    }

    public String getLogFile() {
        return logFile;
    }

    public void setLogFile(String logFile) {
        notifyTextChange("logFile", this.logFile, logFile);
        this.logFile = logFile;
    }

    @Override
    public void readXml(Element outputElement) {
        super.readXml(outputElement);
        // Current values serve as fallbacks, so missing attributes keep the defaults.
        logTarget = (LogTarget) readAttr(outputElement, "logTarget", (Enum) logTarget);
        logFile = readAttr(outputElement, "logFile", logFile);
    }

    @Override
    public void writeXml(Element outputElement) {
        super.writeXml(outputElement);
        writeAttr(outputElement, "logTarget", (XmlEnum) logTarget);
        // Written whatever the log target is, so the file path survives switching away from FILE.
        writeAttr(outputElement, "logFile", logFile);
    }

    /**
     * Writes one section per trigger: a header line with its description, then its actions, then
     * endSection. The first exception ends the loop.
     */
    public void logTriggers(ConfigWriter configWriter) throws IOException, ScriptCompileException {
        for (Trigger trigger : getTriggers()) {
            configWriter.writeLine("Trigger \"" + trigger.getDescription() + "\"");
            trigger.writeActionsTo(configWriter);
            configWriter.endSection();
        }
    }
}
