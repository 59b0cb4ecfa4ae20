/*
 * Trigger container that also stores where messages are printed: an output target, stdout by
 * default, and a file path. Its XML form is the inherited trigger list plus these two values.
 * execute writes every trigger's actions into a ConfigWriter, one section per trigger.
 */
package com.zendeno.trigger;

import com.app.ide.script.CompileException;
import com.welneria.framework.platform.Labeled;
import com.zendeno.classpath.ConfigWriter;

import java.io.IOException;
import java.util.Iterator;

import org.jdom2.Element;

public class PrintMessageSettings extends TriggerContainer {
   private OutputTarget logTarget = OutputTarget.STDOUT;

   private String logFile = "";


   public OutputTarget getLogTarget() {
      return logTarget;
   }


   /**
    * The change is fired before the field is assigned, so listeners run while the getter still
    * returns the old value.
    */
   public void setLogTarget(OutputTarget target) {
      firePropertyChange("logTarget", logTarget, target);
      logTarget = target;
   }


   public String getLogFile() {
      return logFile;
   }


   public void setLogFile(String logFile) {
      fireStringChange("logFile", this.logFile, logFile);
      this.logFile = logFile;
   }


   @Override
   public void readFrom(Element element) {
      super.readFrom(element);
      logTarget = (OutputTarget)readEnum(element, "logTarget", (Enum)logTarget);
      logFile = readString(element, "logFile", logFile);
   }


   @Override
   public void writeTo(Element element) {
      super.writeTo(element);
      writeAttribute(element, "logTarget", ((Labeled)logTarget).getKey());
      writeString(element, "logFile", logFile);
   }


   /**
    * Triggers are written in list order, each section titled with the trigger's description in
    * quotes, e.g. Trigger "x".
    */
   public void execute(ConfigWriter writer) throws IOException,
           CompileException {
      for (Iterator iter = getEntries().iterator(); iter.hasNext();) {
         Trigger trigger = (Trigger)iter.next();
         writer.beginSection("Trigger \"" + trigger.getDescription() + "\"");
         trigger.writeActionsTo(writer);
         writer.endSection();
      }
   }

}
