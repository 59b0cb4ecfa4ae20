/*
 * Base class for trigger actions; it stores a name that Trigger writes as the action's XML element
 * name, and it offers an execute hook that does nothing unless overridden.
 */
package com.zendeno.trigger;

import com.common.io.export.ExportException;
import com.zendeno.classpath.ConfigWriter;
import com.zendeno.model.ConfigNode;

import java.io.IOException;

public abstract class Action2 extends ConfigNode {
    private String name;

    protected Action2(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    protected boolean isNotBlank(String s) {
        // A null argument throws NullPointerException, and a string of only whitespace counts as
        // blank.
        return s.trim().length() > 0;
    }

    /**
     * Execute this action. Does nothing by default.
     */
    public void execute(ConfigWriter agentWriter) throws IOException, ExportException {
    }
}
