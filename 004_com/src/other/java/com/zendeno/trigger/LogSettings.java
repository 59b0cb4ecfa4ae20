/*
 * Holds the logging settings of a trigger set: where log output goes, a log file name, and the
 * triggers inherited from TriggerContainer. read and write call the superclass first, so the
 * trigger children are handled there, and then add the two log fields to the same element.
 * writeTriggers walks the same trigger list and prints one section per trigger, with that
 * trigger's action sections nested inside it.
 */
package com.zendeno.trigger;

import com.welneria.bundle.output.OutputException;
import com.welneria.framework.util.EnumValuesProvider;
import com.zendeno.backend.output.OutputWriter;

import java.io.IOException;

import org.jdom2.Element;

public class LogSettings extends TriggerContainer {
    private static final LogTarget DEFAULT_LOG_TARGET = LogTarget.STDOUT;
    private static final String DEFAULT_LOG_FILE = "";//$NON-NLS-1$

    private LogTarget logTarget = DEFAULT_LOG_TARGET;
    private String logFile = DEFAULT_LOG_FILE;


    public LogTarget getLogTarget() {
        return logTarget;
    }


    public void setLogTarget(LogTarget logTarget) {
        // The change is fired before the field is assigned, so the old value passed along is still
        // the previous target.
        firePropertyChange("logTarget", this.logTarget, logTarget);//$NON-NLS-1$
        this.logTarget = logTarget;
    }


    public String getLogFile() {
        return logFile;
    }


    public void setLogFile(String logFile) {
        firePropertyChange("logFile", this.logFile, logFile);//$NON-NLS-1$
        this.logFile = logFile;
    }


    @Override
    public void read(Element element) {
        super.read(element);
        logTarget = (LogTarget) readEnum(element, "logTarget", (Enum) logTarget);//$NON-NLS-1$
        logFile = readString(element, "logFile", logFile);//$NON-NLS-1$
    }


    @Override
    public void write(Element element) {
        super.write(element);
        writeEnum(element, "logTarget", (EnumValuesProvider) logTarget);//$NON-NLS-1$
        writeString(element, "logFile", logFile);//$NON-NLS-1$
    }


    /**
     * Writes out all triggers with their actions to the given output.
     *
     * @param output
     *          an output sink to write the triggers to
     * @throws IOException in case of an I/O error
     */
    public void writeTriggers(OutputWriter output) throws IOException, OutputException {
        for (Trigger trigger : getTriggers()) {
            // The title uses getDescription. For a manual description type that is the stored
            // text; otherwise it is a computed value that stays cached until clearDescription is
            // called.
            output.startSection("Trigger \"" + trigger.getDescription() + "\"");//$NON-NLS-1$//$NON-NLS-2$
            trigger.writeActions(output);
            output.endSection();
        }
    }


    @Override
    protected boolean isDefault() {
        return super.isDefault()
                && logTarget == DEFAULT_LOG_TARGET
                && logFile.equals(DEFAULT_LOG_FILE);
    }
}
