/*
 * Base for probes driven by compiled scripts. loadConfig records, for each name from
 * getProbeNames, the compiled class name of an enabled script element. loadScript later resolves
 * such a name to a Script through the system class loader, so loadConfig must run first.
 * Subclasses supply the names, the argument metadata and the onEnter and onExit callbacks.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.agent.util.ConfigUtil;
import com.zendeno.agent.util.Script;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class ScriptedProbeBase implements Cloneable
{
    public void loadConfig(ConfigElement config) throws IOException
    {
        final String[] propertyNames = getProbeNames();
        // Without probe names the earlier map, possibly null, is kept.
        if (propertyNames == null)
            return;

        // Each call makes a new map, so a reload drops names that are no longer configured and a
        // clone stops sharing the map with its source.
        compiledClassNames = new HashMap();
        for (int i = 0; i < propertyNames.length; i++)
        {
            String propertyName = propertyNames[i];
            final ConfigElement scriptContainer = ConfigUtil.findElement(config, propertyName, false);
            if (scriptContainer != null)
            {
                final ConfigElement scriptElement = ConfigUtil.findElement(scriptContainer, "script", false);
                // A script counts only when its enabled attribute is true, a missing attribute
                // counting as false; a script without compiledClassName is skipped.
                if (scriptElement != null &&
                        scriptElement.getBoolean("enabled", false))
                {
                    final String compiledClassName = scriptElement.getAttribute("compiledClassName");
                    if (compiledClassName != null)
                        compiledClassNames.put(propertyName, compiledClassName);
                }
            }
        }
    }


    protected final Script loadScript(String propertyEnterScript)
    {
        final String compiledClassName = getCompiledClassName(propertyEnterScript);
        if (compiledClassName != null)
        {
            try
            {
                // Any failure, such as a class that cannot be found, is printed to stderr and
                // yields null, so callers must handle a null script.
                return TriggerManager.getAgentScript(compiledClassName, ClassLoader.getSystemClassLoader());
            } catch (Throwable t)
            {
                System.err.println("Could not load script for probe property " + propertyEnterScript);
                t.printStackTrace();
                return null;
            }
        }
        return null;
    }


    protected final String getCompiledClassName(String propertyName)
    {
        // Yields null when loadConfig has not built the map or when the name has no enabled
        // script.
        return compiledClassNames != null ? (String) compiledClassNames.get(propertyName) : null;
    }


    public String[] getProbeNames()
    {
        return null;
    }


    public Class[] getArgumentTypes(String argName)
    {
        return null;
    }

    public String[] getArgumentNames(String argName)
    {
        return null;
    }

    public Class getTargetClass(String argName)
    {
        return null;
    }

    public boolean isInstrumented(String argName)
    {
        return true;
    }

    public abstract void onEnter(Object ctxt);

    public abstract void onExit(Object ctxt);

    private Map compiledClassNames;

    public Object clone()
    {
        try
        {
            // Object.clone copies field references, so the clone shares compiledClassNames until
            // loadConfig runs on it.
            return super.clone();
        } catch (CloneNotSupportedException e)
        {
            // Should never happen
            e.printStackTrace();
            return null;
        }
    }

}
