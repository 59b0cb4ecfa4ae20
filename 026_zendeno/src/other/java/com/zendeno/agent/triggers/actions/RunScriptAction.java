/*
 * Runs a user script class named in the XML each time the action fires, loading it through the
 * system class loader on first use.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ScriptContextProvider;
import com.zendeno.agent.config.ScriptLoader;
import com.zendeno.agent.config.XmlAttributeLookup;
import com.zendeno.agent.scripts.RunScript;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class RunScriptAction extends TriggerAction {
  private String className;
  private RunScript script;
  private boolean loaded = false;

  public RunScriptAction(XMLElement xml) {
    className = XmlAttributeLookup.getText(xml, "script");
  }

  public void execute(boolean fromMethodTrigger) {
    // Loading is tried at most once: loaded is set even when loading throws, so after a failure
    // script stays null and later calls do nothing. An empty name never loads.
    if (className.length() != 0 && !loaded) {
      loadScript();
    }
    if (script != null) {
      try {
        // Script exceptions are logged with the class name and do not propagate to the caller.
        script.run(ScriptContextProvider.current());
      } catch (Throwable t) {
        TriggerLog.out.println("Script " + className + " threw an exception.");
        t.printStackTrace(TriggerLog.out);
      }
    }
  }

  private void loadScript() {
    try {
      script = (RunScript) ScriptLoader.load(className, ClassLoader.getSystemClassLoader());
    } catch (Throwable t) {
      TriggerLog.out.println("Could not load script " + className);
      t.printStackTrace(TriggerLog.out);
    }
    loaded = true;
  }
}
