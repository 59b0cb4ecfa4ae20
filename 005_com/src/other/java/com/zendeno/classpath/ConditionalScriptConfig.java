/*
 * Adds a per-script enabled flag to ScriptConfig, storing it as an attribute of the script's root
 * element and skipping a disabled script in compile. The static diff reports the caller's change
 * kind when the flag or the code differ, SCRIPT_COMPILATION_DETAILS when only other fields differ,
 * and no change otherwise.
 */
package com.zendeno.classpath;

import com.welneria.codegen.CodegenException;
import com.zendeno.agent.config.ChangeKind;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Objects;

import org.jdom2.Element;

public class ConditionalScriptConfig extends ScriptConfig {
    private boolean enabled = false;

    public ConditionalScriptConfig(String elementName, String prefix, String scopeName, boolean enabled) {
        super(elementName, prefix, scopeName);
        this.enabled = enabled;
    }

    /**
     * This form leaves enabled false; ScriptConfigGroup.readSettings uses it before reading the
     * stored value.
     */
    public ConditionalScriptConfig(String elementName, String prefix, String scopeName) {
        super(elementName, prefix, scopeName);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        notifyBooleanChange("enabled", this.enabled, enabled);
        this.enabled = enabled;
    }

    @Override
    protected void unwrapRoot(Element elemRoot) {
        super.unwrapRoot(elemRoot);
        // Writing and reading the flag both depend on isPersistent, which returns true here; a
        // subclass returning false neither stores nor loads it and keeps its constructor value.
        if (isPersistent()) {
            writeBoolean(elemRoot, "enabled", enabled);
        }
    }

    @Override
    protected void readExtras(Element elemRoot) {
        super.readExtras(elemRoot);
        if (isPersistent()) {
            enabled = readBoolean(elemRoot, "enabled", enabled);
        }
    }

    protected boolean isPersistent() {
        return true;
    }

    @Override
    public void compile(ScriptMethod method, CompileContext context) throws IOException, CodegenException {
        // disabled snippets are not compiled
        if (enabled) {
            super.compile(method, context);
        }
    }

    public ConditionalScriptConfig copyConditional() {
        // Calls ScriptConfig.copy directly because this class's copy delegates here. That copy
        // drops the listeners and registers the copy as its own listener.
        return (ConditionalScriptConfig) super.copy();
    }

    @Override
    public String toString() {
        return "ConditionalScriptConfig{" +
                "code='" + getCode() + '\'' +
                "enabled=" + enabled +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ConditionalScriptConfig that = (ConditionalScriptConfig) o;
        if (enabled != that.enabled) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (enabled ? 1 : 0);
    }

    public static EnumSet<ChangeKind> diff(ChangeKind changeKind, ScriptConfig oldConfig, ScriptConfig newConfig) {
        if (oldConfig != null && newConfig != null) {
            // The enabled flag is compared only when both sides are ConditionalScriptConfig;
            // otherwise only the code and full equality decide.
            if (oldConfig instanceof ConditionalScriptConfig && newConfig instanceof ConditionalScriptConfig) {
                if (((ConditionalScriptConfig) oldConfig).enabled != ((ConditionalScriptConfig) newConfig).enabled) {
                    return EnumSet.of(changeKind);
                }
            }
            // If the code is equal but any other field differs, such as id, compiled class name or
            // lastModified, or the classes differ, the result is SCRIPT_COMPILATION_DETAILS.
            if (!Objects.equals(oldConfig.getCode(), newConfig.getCode())) {
                return EnumSet.of(changeKind);
            } else if (!Objects.equals(oldConfig, newConfig)) {
                return EnumSet.of(ChangeKind.SCRIPT_COMPILATION_DETAILS);
            } else {
                return EnumSet.noneOf(ChangeKind.class);
            }
        } else {
            // Both null means no change, while exactly one null counts as changeKind.
            if (oldConfig == newConfig) {
                return EnumSet.noneOf(ChangeKind.class);
            } else {
                return EnumSet.of(changeKind);
            }
        }
    }

    @Override
    public ScriptConfig copy() {
        return copyConditional();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyConditional();
    }
}
