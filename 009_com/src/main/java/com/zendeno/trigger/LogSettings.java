/*
 * Adds an output target and an output file to a trigger list, stored as XML attributes on top of
 * the list's own read and write. writeTo compiles each trigger in list order. Each trigger is
 * wrapped in a context name built from its description. isDefault is true only when there are no
 * triggers and both fields still hold their defaults.
 */
package com.zendeno.trigger;

import com.welneria.codeeditor.compile.CompilationException;
import com.welneria.framework.beans.KeyedEnum;
import com.zendeno.script.ScriptCompileContext;

import java.io.IOException;

import org.jdom2.Element;

public class LogSettings extends TriggerList {

    private static final LogTarget DEFAULT_TARGET = LogTarget.STDOUT;
    private static final String DEFAULT_FILE = "";

    private LogTarget logTarget = DEFAULT_TARGET;
    private String logFile = DEFAULT_FILE;

    public LogTarget getLogTarget() {
        return logTarget;
    }

    public void setLogTarget(LogTarget logTarget) {
        // The event fires before the field is assigned, so listeners still read the old target
        // from this object.
        firePropertyChange("logTarget", this.logTarget, logTarget);
        this.logTarget = logTarget;
    }

    public String getLogFile() {
        return logFile;
    }

    public void setLogFile(String logFile) {
        firePropertyChange("logFile", this.logFile, logFile);
        this.logFile = logFile;
    }

    @Override
    public void readExternal(Element e) {
        super.readExternal(e);
        // The current values act as fallbacks, so a missing attribute leaves the field unchanged.
        logTarget = (LogTarget) readEnum(e, "logTarget", (Enum) logTarget);
        logFile = readString(e, "logFile", logFile);
    }

    @Override
    public void writeExternal(Element e) {
        super.writeExternal(e);
        writeAttribute(e, "logTarget", (KeyedEnum) logTarget);
        writeAttribute(e, "logFile", logFile);
    }

    public void writeTo(ScriptCompileContext context) throws IOException, CompilationException {
        for (Trigger trigger : getTriggers()) {
            // The push/pop pair brackets each trigger's compiled output under a label such as
            // Trigger "my description".
            context.pushName("Trigger \"" + trigger.getDescription() + "\"");
            trigger.writeTo(context);
            context.popName();
        }
    }

    @Override
    protected boolean isDefault() {
        // All three checks must hold; for example, a FILE target with no triggers still counts as
        // non-default.
        return super.isDefault() &&
                logTarget == DEFAULT_TARGET &&
                logFile.equals(DEFAULT_FILE);
    }


}
