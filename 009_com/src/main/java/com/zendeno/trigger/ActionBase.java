/*
 * Abstract base for trigger actions: a config item with a fixed name, a blank-text check, and a
 * script-writing hook that does nothing unless a subclass overrides it.
 */
package com.zendeno.trigger;

import com.welneria.codeeditor.compile.CompilationException;
import com.zendeno.model.ConfigItem;
import com.zendeno.script.ScriptCompileContext;

import java.io.IOException;

public abstract class ActionBase extends ConfigItem {

    private String name;

   protected ActionBase(String name) {
      this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns false for empty or all-space text; a null argument throws NullPointerException from
     * trim().
     */
    protected boolean isNotBlank(String text) {
        return !text.trim().isEmpty();
    }

    public void writeTo(ScriptCompileContext context) throws IOException, CompilationException {

    }
}
