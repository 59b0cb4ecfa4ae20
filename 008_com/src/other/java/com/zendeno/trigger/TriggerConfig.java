/*
 * The top-level trigger configuration. It inherits the action list and its XML handling from
 * ActionContainer and adds an output target and a log file, which are saved and loaded after the
 * actions. runActions writes each trigger's output into its own section, labelled with the
 * trigger's description, in list order.
 */
package com.zendeno.trigger;

import static com.zendeno.trigger.LogTarget.STDOUT;

import com.common.script.eval.EvaluationException;
import com.zendeno.classpath.ConfigWriter;

import java.io.IOException;

import org.jdom.Element;

/**
 * The main trigger configuration.
 */
public class TriggerConfig extends ActionContainer
{
    private LogTarget logTarget = STDOUT;
    private String logFile = "";

    public LogTarget getLogTarget()
    {
        return logTarget;
    }

    public void setLogTarget(LogTarget logTarget)
    {
        // The enum-specific change event gets the current field as the old value, so it has to
        // fire before the assignment.
        fireEnumPropertyChange("logTarget", this.logTarget, logTarget);
        this.logTarget = logTarget;
    }

    public String getLogFile()
    {
        return logFile;
    }

    public void setLogFile(String logFile)
    {
        firePropertyChange("logFile", this.logFile, logFile);
        this.logFile = logFile;
    }

    @Override
    public void readXml(Element element)
    {
        super.readXml(element);
        // super.readXml has already rebuilt the action list from the child elements; these two
        // settings are then read from the same element.
        logTarget = loadEnum(element, "logTarget", logTarget);
        logFile = readString(element, "logFile", logFile);
    }

    @Override
    public void writeXml(Element element)
    {
        super.writeXml(element);
        saveEnum(element, "logTarget", logTarget);
        writeString(element, "logFile", logFile);
    }

    public void runActions(ConfigWriter writer) throws IOException, EvaluationException
    {
        for (Trigger trigger : getActions())
        {
            // Example: a trigger described as CPU gets a section named Trigger "CPU", which is
            // closed before the next trigger's section opens.
            writer.beginSection("Trigger \"" + trigger.getDescription() + "\"");
            trigger.execute(writer);
            writer.endSection();
        }
    }

}
