/*
 * Extends the trigger list with an output destination and file name, and emits every trigger into
 * a compile context, each named after its description.
 */
package com.zendeno.trigger;

import com.welneria.codegen.CodegenException;
import com.zendeno.classpath.CompileContext;

import java.io.IOException;

import org.jdom2.Element;

public class TriggerLog extends TriggerContainer
{
  private static final LogTarget DEFAULT_LOG_TARGET = LogTarget.STDOUT;
  private static final String DEFAULT_LOG_FILE = "";

  private LogTarget logTarget = DEFAULT_LOG_TARGET;
  private String logFile = DEFAULT_LOG_FILE;


  public LogTarget getLogTarget()
  {
    return logTarget;
  }

  public void setLogTarget(final LogTarget logTarget)
  {
    notifyChange("logTarget", this.logTarget, logTarget);
    this.logTarget = logTarget;
  }

  public String getLogFile()
  {
    return logFile;
  }

  public void setLogFile(final String logFile)
  {
    notifyStringChange("logFile", this.logFile, logFile);
    this.logFile = logFile;
  }

  @Override
  public void readFrom(final Element element)
  {
    super.readFrom(element);

    logTarget = (LogTarget) readEnum(element, "logTarget", logTarget);
    logFile = readString(element, "logFile", logFile);
  }

  @Override
  public void writeTo(final Element element)
  {
    super.writeTo(element);

    // Both attributes are written unconditionally, unlike the write-if-changed calls in Trigger.
    writeEnum(element, "logTarget", logTarget);
    writeAttribute(element, "logFile", logFile);
  }

  public void writeTriggers(CompileContext context) throws IOException, CodegenException
  {
    for (Trigger trigger : getValues())
    {
      // Each trigger is emitted in list order under a name like Trigger "slow calls"; calling
      // getDescription here can compute and cache an automatic description.
      context.pushName("Trigger \"" + trigger.getDescription() + "\"");
      trigger.writeTo(context);
      context.popName();
    }
  }

  @Override
  protected boolean isDefault()
  {
    // Counts as default only with no triggers, STDOUT and an empty file name; a change to either
    // field makes the log non-default.
    return super.isDefault() && logTarget == DEFAULT_LOG_TARGET && logFile.equals(DEFAULT_LOG_FILE);
  }
}
