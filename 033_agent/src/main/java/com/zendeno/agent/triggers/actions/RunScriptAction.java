/*
 * Runs a compiled script class named in the config each time the action fires. The class is loaded
 * and instantiated lazily on the first firing through TriggerManager, with the system class loader
 * as parent. That one instance is then reused, and a Throwable from evaluate is logged without
 * stopping later firings.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.util.ConfigUtil;
import com.zendeno.agent.util.Script;

public class RunScriptAction extends Action {
    private String script;
    private Script loadedScript;
    private boolean loadAttempted = false;

    public RunScriptAction(ConfigElement configElement) {
        script = ConfigUtil.getCompiledClassName(configElement, "script");
    }

    public void execute() {
        // An empty script name never loads, and a failed load is never retried, because
        // loadAttempted is set either way.
        if (script.length() != 0 && !loadAttempted) {
            loadScript();
        }

        if (loadedScript != null) {
            try {
                loadedScript.evaluate(null);
            } catch (Throwable t) {
                TriggerLog.writer.println("Script " + script + " threw an exception.");
                t.printStackTrace(TriggerLog.writer);
            }
        }
    }

    private void loadScript() {
        try {
            loadedScript = TriggerManager.getAgentScript(script, ClassLoader.getSystemClassLoader());
        } catch (Throwable t) {
            TriggerLog.writer.println("Could not load script " + script);
            t.printStackTrace(TriggerLog.writer);
        }
        loadAttempted = true;
    }

}
