/*
 * Adds an enabled flag to a script configuration: the flag is stored with the other details when
 * supportsEnabled allows, and it gates compilation, so a disabled entry compiles nothing. The flag
 * also counts in equality, hashing and change detection, where compareConditionalConfigs sorts the
 * difference between two configurations into either a change of the given domain or a change in
 * compilation details only.
 */
package com.zendeno.script;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Objects;

import com.welneria.codeeditor.compiler.CompilationException;
import com.zendeno.agent.config.ChangeType;
import org.jdom2.Element;

public class ConditionalScriptConfig extends ScriptConfig
{
    private boolean enabled = false;


    public ConditionalScriptConfig(String ownerClass, String methodName, String methodSignature, boolean enabled)
    {
        super(ownerClass, methodName, methodSignature);
        this.enabled = enabled;
    }

    /**
     * This constructor leaves the flag false.
     */
    public ConditionalScriptConfig(String ownerClass, String methodName, String methodSignature)
    {
        super(ownerClass, methodName, methodSignature);
    }


    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        firePropertyChange("enabled", this.enabled, enabled);
        this.enabled = enabled;
    }


    @Override
    protected void writeDetails(Element element)
    {
        // Superclass details are written first; a subclass returning false from supportsEnabled
        // leaves the flag out of both writing and reading.
        super.writeDetails(element);
        if (supportsEnabled())
        {
            writeBoolean(element, "enabled", enabled);
        }
    }

    @Override
    protected void readDetails(Element element)
    {
        super.readDetails(element);
        if (supportsEnabled())
        {
            // Without a stored value the flag keeps its current value, which is false unless it
            // was set before reading.
            enabled = readBoolean(element, "enabled", enabled);
        }
    }


    protected boolean supportsEnabled()
    {
        return true;
    }


    @Override
    public void compile(ScriptSettings classSettings, ScriptCompileContext context) throws IOException, CompilationException
    {
        if (enabled)
        {
            super.compile(classSettings, context);
        }
    }

    public ConditionalScriptConfig copy()
    {
        // Calls the superclass createCopy directly, bypassing the override below that delegates
        // back to this method.
        return (ConditionalScriptConfig)super.createCopy();
    }

    @Override
    public String toString()
    {
        return "ConditionalScriptConfig{" +
                "code='" + getCode() + "'" +
                "enabled=" + enabled +
                '}';
    }


    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ConditionalScriptConfig that = (ConditionalScriptConfig)o;

        if (enabled != that.enabled) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + (enabled ? 1 : 0);
        return result;
    }


    public static EnumSet<ChangeType> compareConditionalConfigs(ChangeType domain, ScriptConfig left, ScriptConfig right)
    {
        // Both null means no change, and exactly one null means a domain change.
        if (left == null || right == null)
        {
            return (left == right) ? EnumSet.noneOf(ChangeType.class) : EnumSet.of(domain);
        }
        // The flag is compared only when both sides are conditional; any other pair is judged by
        // code and equals alone.
        if (left instanceof ConditionalScriptConfig && right instanceof ConditionalScriptConfig)
        {
            ConditionalScriptConfig leftCondition = (ConditionalScriptConfig)left;
            ConditionalScriptConfig rightCondition = (ConditionalScriptConfig)right;
            if (leftCondition.enabled != rightCondition.enabled)
            {
                return EnumSet.of(domain);
            }
        }
        // A change in flag or code reports the domain. If both agree but equals still finds a
        // difference in other state, only SCRIPT_COMPILATION_DETAILS is reported.
        if (!Objects.equals(left.getCode(), right.getCode()))
        {
            return EnumSet.of(domain);
        }
        if (!Objects.equals(left, right))
        {
            return EnumSet.of(ChangeType.SCRIPT_COMPILATION_DETAILS);
        }
        return EnumSet.noneOf(ChangeType.class);
    }

    @Override
    public ScriptConfig createCopy()
    {
        return copy();
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return copy();
    }
}
