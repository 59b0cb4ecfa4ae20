/*
 * Trigger action that runs a configured script, created with the name RunScript, using the
 * parameters of the calling context. The script config is saved and loaded inside the action's
 * settings element, and property listeners are passed on to it.
 */
package com.zendeno.action;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.List;

import org.jdom2.Element;

import com.welneria.scripting.ClassWrapper;
import com.welneria.scripting.ScriptException;
import com.zendeno.config.script.ScriptCall;
import com.zendeno.config.script.ScriptConfig;
import com.zendeno.config.script.ScriptContext;
import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

public class RunScriptAction extends TriggerAction
{
  public static final ActionFactory descriptor = new RunScriptDescriptor();

  /**
   * Builds a call with no return value and the default signature, and passes the parameters
   * through unchanged.
   */
  public static ScriptCall buildScriptCall(List parameters)
  {
    return new ScriptCall(ClassWrapper.VOID,  ScriptCall.DEFAULT_SIGNATURE, parameters);
  }

  private ScriptConfig scriptStep;

  public RunScriptAction()
  {
    super("runScript");

    this.scriptStep = new ScriptConfig("script", "RunScript", null);
  }

  @Override
  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    super.addPropertyChangeListener(listener);
    scriptStep.addPropertyChangeListener(listener);
  }

  @Override
  public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
  {
    super.removePropertyChangeListener(propertyName, listener);
    scriptStep.removePropertyChangeListener(listener);
  }

  public ScriptConfig getScriptStep()
  {
    return scriptStep;
  }

  @Override
  public void readSettings(Element e)
  {
    super.readSettings(e);
    scriptStep.loadXml(e);
  }

  @Override
  public void writeSettings(Element e)
  {
    super.writeSettings(e);
    scriptStep.saveXml(e);
  }

  @Override
  public void execute(ScriptContext context) throws IOException, ScriptException
  {
    // Each run builds a fresh call from the context's current parameters, so no call is kept
    // between runs.
    ScriptCall scriptCall = buildScriptCall(context.getParameters());
    scriptStep.execute(scriptCall, context);
  }
}
