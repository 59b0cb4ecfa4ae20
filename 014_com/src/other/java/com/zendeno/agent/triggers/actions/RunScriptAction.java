/*
 * Runs a compiled script with the global script context each time the action executes, loading it
 * through the system class loader on first use.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.GlobalScriptContext;
import com.zendeno.agent.config.SessionLoader;
import com.zendeno.agent.config.ConfigElements;
import com.zendeno.agent.scripts.RunScript;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class RunScriptAction extends TriggerAction {
    private String className;
    private RunScript script;
    /**
     * Set after the first load attempt, whether it succeeds or not, so a failed load is not
     * retried and the action then does nothing.
     */
    private boolean loaded = false;

    public RunScriptAction(XMLElement action)
    {
        className = ConfigElements.getCompiledClassName(action, "script");
    }

    public void execute()
    {
        // An empty class name never triggers a load, which leaves script null.
        if (className.length() != 0 && !loaded) {
            loadScript();
        }
        if (script != null) {
            try {
                script.run(GlobalScriptContext.getInstance());
            } catch (Throwable t) {
                TriggerLog.out.println("Script " + className + " threw an exception.");
                t.printStackTrace(TriggerLog.out);
            }
        }
    }

    private void loadScript()
    {
        try {
            script = (RunScript) SessionLoader.newScript(className, ClassLoader.getSystemClassLoader());
        } catch (Throwable t) {
            TriggerLog.out.println("Could not load script " + className);
            t.printStackTrace(TriggerLog.out);
        }
        loaded = true;
    }
}
