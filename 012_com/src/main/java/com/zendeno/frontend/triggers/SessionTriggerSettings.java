/*
 * Adds a log target, STDOUT by default, and a log file path, empty by default, to the trigger list
 * settings, and stores both as attributes of the same element that holds the trigger children.
 */
package com.zendeno.frontend.triggers;

import org.jdom.Element;

public class SessionTriggerSettings extends ActionListConfig
{
    private OutputTarget logTarget = OutputTarget.STDOUT;
    private String logFile = "";

    public OutputTarget getLogTarget()
    {
        return logTarget;
    }

    public void setLogTarget(OutputTarget logTarget)
    {
        // The change is fired before the field is assigned, so listeners receive old and new
        // values while the getter still returns the old one; setLogFile follows the same order.
        fireEnumChange("logTarget", this.logTarget, logTarget);
        this.logTarget = logTarget;
    }

    public String getLogFile()
    {
        return logFile;
    }

    public void setLogFile(String logFile)
    {
        fireStringChange("logFile", this.logFile, logFile);
        this.logFile = logFile;
    }

    public void readXml(Element e)
    {
        super.readXml(e);

        // The current field values are passed along with each attribute name; the triggers are
        // read first by the superclass.
        logTarget = readEnumAttribute(e, "logTarget", logTarget);
        logFile = readStringAttribute(e, "logFile", logFile);
    }

    public void writeXml(Element e)
    {
        super.writeXml(e);

        writeEnumAttribute(e, "logTarget", logTarget);
        writeStringAttribute(e, "logFile", logFile);
    }
}
