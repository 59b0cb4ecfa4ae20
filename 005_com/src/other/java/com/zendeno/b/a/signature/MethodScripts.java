/*
 * Groups three conditional scripts, run on method entry, normal exit and exception exit, and
 * passes listener registration, persistence and compilation on to all three. Settings are read and
 * written into the same parent element, after the base settings, in the fixed order enter, exit,
 * exception. writeScripts derives the matching signatures from the intercepted method's text and
 * compiles each script against its own signature.
 */
package com.zendeno.b.a.signature;

import com.welneria.codegen.CodegenException;
import com.zendeno.settings.AbstractPathSettings;
import com.zendeno.backend.MessageBundle;
import com.zendeno.settings.SessionSettings;
import com.zendeno.classpath.CompileContext;
import com.zendeno.classpath.ConditionalScriptConfig;

import java.beans.PropertyChangeListener;
import java.io.IOException;

import org.jdom2.Element;

public class MethodScripts extends AbstractPathSettings
{
  private ConditionalScriptConfig enterScript = new ConditionalScriptConfig("enterScript",
      "RunScriptEnter",
      MessageBundle.getMessage("method.entry.origin.title"));
  private ConditionalScriptConfig exitScript = new ConditionalScriptConfig("exitScript",
      "RunScriptExit",
      MessageBundle.getMessage("method.exit.origin.title"));
  private ConditionalScriptConfig exceptionScript = new ConditionalScriptConfig("exceptionScript",
      "RunScriptExceptionExit",
      MessageBundle.getMessage("exception.exit.origin.title"));

  @Override
  public void addChangeListener(PropertyChangeListener listener)
  {
    // A listener added here is also attached to each script config, so edits inside any of the
    // three scripts reach it.
    super.addChangeListener(listener);
    enterScript.addChangeListener(listener);
    exitScript.addChangeListener(listener);
    exceptionScript.addChangeListener(listener);
  }

  @Override
  public void removePropertyListener(String name, PropertyChangeListener listener)
  {
    // Removal also detaches the listener from all three configs, whatever property name is given.
    super.removePropertyListener(name, listener);
    enterScript.removeChangeListener(listener);
    exitScript.removeChangeListener(listener);
    exceptionScript.removeChangeListener(listener);
  }

  public ConditionalScriptConfig getEnterScript()
  {
    return enterScript;
  }

  public ConditionalScriptConfig getExitScript()
  {
    return exitScript;
  }

  public ConditionalScriptConfig getExceptionScript()
  {
    return exceptionScript;
  }

  @Override
  public void readSettings(Element parentElement)
  {
    super.readSettings(parentElement);
    enterScript.readSettings(parentElement);
    exitScript.readSettings(parentElement);
    exceptionScript.readSettings(parentElement);
  }

  @Override
  public void writeSettings(Element parentElement)
  {
    super.writeSettings(parentElement);
    enterScript.writeSettings(parentElement);
    exitScript.writeSettings(parentElement);
    exceptionScript.writeSettings(parentElement);
  }

  public void writeScripts(String intro, CompileContext ctx) throws IOException, CodegenException
  {
    // The same SessionSettings object serves as both JDK mode selector and JDK settings holder,
    // while ctx itself is passed as the class path source.
    SessionSettings settings = ctx.getSourceHelper();
    InterceptorScripts actions = InterceptorScripts.createActions(intro, ctx, settings, settings);

    // Each compile runs between pushName and popName so it works under its own section name; keep
    // every pair balanced. With no intro text the actions are EMPTY, so each compile receives
    // null.
    ctx.pushName("Enter");
    enterScript.compile(actions.getEnterAction(), ctx);
    ctx.popName();

    ctx.pushName("Exit");
    exitScript.compile(actions.getExitAction(), ctx);
    ctx.popName();

    ctx.pushName("Exception Exit");
    exceptionScript.compile(actions.getExceptionAction(), ctx);
    ctx.popName();
  }
}
