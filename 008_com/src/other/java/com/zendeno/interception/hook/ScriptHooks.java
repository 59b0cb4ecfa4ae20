/*
 * Groups three script descriptors, one for method entry, one for normal exit and one for exception
 * exit. It forwards listener registrations to them and stores all three in the same XML element as
 * this node's own settings. On export, it compiles one expression into a HookCode and lets each
 * descriptor generate its output inside its own named section.
 */
package com.zendeno.interception.hook;

import com.common.script.eval.EvaluationException;
import com.zendeno.model.ConfigNode;
import com.zendeno.model.EvalContext;
import com.zendeno.classpath.ConfigWriter;
import com.zendeno.model.script.ScriptDescriptor;

import java.beans.PropertyChangeListener;
import java.io.IOException;

import org.jdom.Element;

/**
 * Script hook variants.
 */
public class ScriptHooks extends ConfigNode
{
    private ScriptDescriptor enterScript = new ScriptDescriptor("enterScript", "RunScriptEnter", "On method entry");
    private ScriptDescriptor exitScript = new ScriptDescriptor("exitScript", "RunScriptExit", "On method exit");
    private ScriptDescriptor exceptionScript = new ScriptDescriptor("exceptionScript", "RunScriptExceptionExit", "On exception exit");

    @Override
    public void addChangeListener(PropertyChangeListener listener)
    {
        // The registration fans out, so edits inside any of the three descriptors reach the
        // listener as well as changes on this node itself.
        super.addChangeListener(listener);
        enterScript.addChangeListener(listener);
        exitScript.addChangeListener(listener);
        exceptionScript.addChangeListener(listener);
    }

    @Override
    public void addNamedChangeListener(String name, PropertyChangeListener listener)
    {
        super.addNamedChangeListener(name, listener);
        enterScript.addPropertyChangeListener(listener);
        exitScript.addPropertyChangeListener(listener);
        exceptionScript.addPropertyChangeListener(listener);
    }

    public ScriptDescriptor getEnterScript()
    {
        return enterScript;
    }

    public ScriptDescriptor getExitScript()
    {
        return exitScript;
    }

    public ScriptDescriptor getExceptionScript()
    {
        return exceptionScript;
    }

    @Override
    public void readXml(Element element)
    {
        super.readXml(element);
        // The three descriptors read from the same element that super.readXml just used; writeXml
        // saves them into a shared element the same way.
        enterScript.loadFrom(element);
        exitScript.loadFrom(element);
        exceptionScript.loadFrom(element);
    }

    @Override
    public void writeXml(Element element)
    {
        super.writeXml(element);
        enterScript.saveTo(element);
        exitScript.saveTo(element);
        exceptionScript.saveTo(element);
    }

    public void generateScripts(String expression, boolean traceExecution, ConfigWriter exportWriter) throws IOException, EvaluationException
    {
        // The writer's evaluation context fills both the choice-source and the JDK-registry
        // arguments of HookCode.build, and the writer's class path entries fill the parameter-name
        // argument.
        EvalContext evalContext = exportWriter.evalContext();
        HookCode hookCode = HookCode.build(expression,
            traceExecution, exportWriter.getClassPathEntries(), evalContext, evalContext);

        // The sections are written as Enter, Exit and Exception Exit; if build returned EMPTY,
        // each generate call receives a null sequence.
        exportWriter.beginSection("Enter");
        enterScript.generate(hookCode.getEnterHook(), exportWriter);
        exportWriter.endSection();

        exportWriter.beginSection("Exit");
        exitScript.generate(hookCode.getExitHook(), exportWriter);
        exportWriter.endSection();

        exportWriter.beginSection("Exception Exit");
        exceptionScript.generate(hookCode.getExceptionHook(), exportWriter);
        exportWriter.endSection();
    }

}
