/*
 * Defines an action that owns a MethodScripts object holding interceptor script code. Listeners
 * are registered on both the action and that script holder, so edits inside the scripts reach the
 * same observers. Settings are loaded into and saved by the holder. Script code is produced
 * through loadScript, because compile always throws.
 */
package com.zendeno.probe.action;

import com.welneria.codegen.CodegenException;
import com.zendeno.b.a.signature.MethodScripts;
import com.zendeno.classpath.CompileContext;
import com.zendeno.trigger.Action2;
import com.zendeno.trigger.ActionType;

import java.beans.PropertyChangeListener;
import java.io.IOException;

import org.jdom2.Element;

/**
 * Run an interceptor script.
 */
public class RunInterceptorScript extends Action2
{
    public static final ActionType DESCRIPTOR = new ActionType() {
        public String getName()
        {
            return "runInterceptorScript";
        }

        public Class<? extends Action2> getActionClass()
        {
            return RunInterceptorScript.class;
        }
    };

    /**
     * One holder is created per action and never replaced, so listeners added through
     * addChangeListener stay attached to it.
     */
    private MethodScripts interceptorScript = new MethodScripts();

    public RunInterceptorScript()
    {
        super(DESCRIPTOR.getName());
    }

    public void addChangeListener(PropertyChangeListener listener)
    {
        super.addChangeListener(listener);
        // Without this step, changes made inside the script holder would not reach listeners of
        // the action.
        interceptorScript.addListener(listener);
    }

    @Override
    public void removePropertyListener(String property, PropertyChangeListener listener)
    {
        super.removePropertyListener(property, listener);
        // The script holder removes the listener without regard to the property name passed in.
        interceptorScript.removeListener(listener);
    }

    public MethodScripts getInterceptorScript()
    {
        return interceptorScript;
    }

    @Override
    public void readSettings(Element element)
    {
        super.readSettings(element);
        // The base settings are read first, then the holder reads its own data from the same
        // element.
        interceptorScript.load(element);
    }

    @Override
    public void writeSettings(Element element)
    {
        super.writeSettings(element);
        interceptorScript.save(element);
    }

    /**
     * This passes shortName and the compile context to the holder's writeScripts and lets its
     * IOException or CodegenException propagate.
     */
    public void loadScript(String shortName, CompileContext compileContext) throws IOException, CodegenException
    {
        interceptorScript.writeScripts(shortName, compileContext);
    }

    @Override
    public void compile(CompileContext compileContext) throws IOException, CodegenException
    {
        // Every call fails with UnsupportedOperationException. Callers must use loadScript
        // instead.
        throw new UnsupportedOperationException();
    }
}
