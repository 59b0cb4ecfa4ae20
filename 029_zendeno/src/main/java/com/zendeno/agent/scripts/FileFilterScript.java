package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

/**
 * A user script that tells the file probe whether the file with the given path is recorded.
 */
public interface FileFilterScript {

    boolean isRecorded(ScriptContext context, String path);
}
