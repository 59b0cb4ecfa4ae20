/*
 * Trigger action that holds a method script, saves and loads it together with the action's own
 * settings, and instruments it for a given method signature. Listeners added or removed here are
 * also added to or removed from the script, so edits inside the script reach the same listeners.
 */
package com.zendeno.action;

import java.beans.PropertyChangeListener;
import java.io.IOException;

import org.jdom2.Element;

import com.app.ide.script.CompileException;
import com.welneria.scripting.ScriptException;
import com.zendeno.a.methodscript.MethodScripts;
import com.zendeno.classpath.ConfigWriter;
import com.zendeno.script.CompileContext;
import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

public class RunInterceptorScriptAction extends TriggerAction
{
  public static final ActionFactory descriptor = new RunInterceptorScriptDescriptor();

  private MethodScripts script;

  public RunInterceptorScriptAction()
  {
    super("runInterceptorScript");

    this.script = new MethodScripts();
  }

  @Override
  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    super.addPropertyChangeListener(listener);
    script.addPropertyChangeListener(listener);
  }

  @Override
  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    super.removePropertyChangeListener(listener);
    script.removePropertyChangeListener(listener);
  }

  public MethodScripts getScript()
  {
    return script;
  }

  @Override
  public void readSettings(Element e)
  {
    super.readSettings(e);
    script.readFrom(e);
  }

  @Override
  public void writeSettings(Element e)
  {
    super.writeSettings(e);
    script.writeTo(e);
  }

  /**
   * Instruments the script for the given signature. A ScriptException is rethrown as a
   * CompileException that carries only its message. The context must be a CompileContext, or the
   * cast fails.
   */
  public void execute(String signature, ConfigWriter context) throws IOException, CompileException
  {
    // The session's compile context is the writer handed through the triggers.
    try {
      script.instrument(signature, false, (CompileContext) context);
    } catch (ScriptException e) {
      throw new CompileException(e.getMessage());
    }
  }

  @Override
  public void execute(ConfigWriter context) throws IOException, CompileException
  {
    // This action needs a signature, so it refuses the one-argument form. The method invocation
    // trigger routes this action to the overload that takes a signature.
    throw new UnsupportedOperationException();
  }
}
