/*
 * Defines the runScript action, which holds script settings in a ScriptConfig. compile builds a
 * runner method description with createRunner and passes it, along with the context, to the
 * config's compile. Listener registration and settings persistence are passed on to the config
 * along with the base class.
 */
package com.zendeno.probe.action;

import com.welneria.codegen.CodegenException;
import com.welneria.codegen.TypeRef;
import com.zendeno.agent.scripts.RunScript;
import com.zendeno.settings.ClassPathSource;
import com.zendeno.classpath.CompileContext;
import com.zendeno.classpath.MethodParameter;
import com.zendeno.classpath.ScriptConfig;
import com.zendeno.classpath.ScriptMethod;
import com.zendeno.trigger.Action2;
import com.zendeno.trigger.ActionType;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Collections;

import org.jdom2.Element;

/**
 * Run a script.
 */
public class RunScript2 extends Action2
{
    public static final ActionType DESCRIPTOR = new ActionType() {
        public String getName()
        {
            return "runScript";
        }

        public Class<? extends Action2> getActionClass()
        {
            return RunScript2.class;
        }
    };

    /**
     * The config is created once per action and persisted by load and save in the same element as
     * the base settings.
     */
    private ScriptConfig scriptSettings = new ScriptConfig("script", "RunScript", null);

    /**
     * The runner returns void and takes exactly one parameter, the script context. It is expanded
     * with RunScript. The given source is passed on as the method's source.
     */
    public static ScriptMethod createRunner(ClassPathSource source)
    {
        return new ScriptMethod(TypeRef.VOID_TYPE,
                                Collections.singletonList(MethodParameter.SCRIPT_CONTEXT_PARAM),
                                source).withExpansionOf(RunScript.class);
    }

    public RunScript2()
    {
        super(DESCRIPTOR.getName());
    }

    public void addChangeListener(PropertyChangeListener listener)
    {
        super.addChangeListener(listener);
        // Listeners are attached to the config as well, so edits to the script settings are
        // reported to the same observers.
        scriptSettings.addListener(listener);
    }

    @Override
    public void removePropertyListener(String property, PropertyChangeListener listener)
    {
        super.removePropertyListener(property, listener);
        // The config removes the listener whatever the property name.
        scriptSettings.removeListener(listener);
    }

    public ScriptConfig getScriptSettings()
    {
        return scriptSettings;
    }

    @Override
    public void readSettings(Element element)
    {
        super.readSettings(element);
        scriptSettings.load(element);
    }

    @Override
    public void writeSettings(Element element)
    {
        super.writeSettings(element);
        scriptSettings.save(element);
    }

    @Override
    public void compile(CompileContext compileContext) throws IOException, CodegenException
    {
        // The context must also be a ClassPathSource, or this cast throws ClassCastException
        // before any compilation starts.
        ClassPathSource source = (ClassPathSource) compileContext;
        ScriptMethod runner = createRunner(source);
        // Any IOException or CodegenException from the config's compile propagates unchanged.
        scriptSettings.compile(runner, compileContext);
    }
}
