package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

/**
 * A user script that a "Run script" trigger action executes once each time the action runs.
 */
public interface RunScript {

    void run(ScriptContext context) throws Exception;
}
