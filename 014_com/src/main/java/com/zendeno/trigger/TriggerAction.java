/*
 * Base for trigger actions: keeps the name given at construction and offers an execute that writes
 * nothing, which subclasses override when they contribute to the config writer.
 */
package com.zendeno.trigger;

import com.app.ide.script.CompileException;
import com.zendeno.settings.PathListSupport;
import com.zendeno.classpath.ConfigWriter;

import java.io.IOException;

public abstract class TriggerAction extends PathListSupport {
    private String name;
    
    protected TriggerAction(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    protected boolean isNonBlank(String string) {
        // Whitespace-only strings count as blank; a null string throws NullPointerException.
        return string.trim().length() > 0;
    }

    public void execute(ConfigWriter configWriter) throws IOException, CompileException {
    }
}
