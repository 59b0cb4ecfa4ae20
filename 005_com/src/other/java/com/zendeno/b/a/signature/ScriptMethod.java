/*
 * Method entry that carries one conditional script, persists the script's enabled flag and config
 * next to the method attributes, and forwards change listeners to the script. Subclasses supply
 * the script name and title used to build that config.
 */
package com.zendeno.b.a.signature;

import com.zendeno.agent.config.ChangeKind;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.classpath.ConditionalScriptConfig;

import java.beans.PropertyChangeListener;
import java.util.EnumSet;

import org.jdom2.Element;

public abstract class ScriptMethod extends MethodSpec
{
  /**
   * Built in a field initializer, so getScriptName and getTitle run during construction, before
   * subclass fields are set, and overrides must return constants. isPersistent is forced to false
   * for this config.
   */
  private ConditionalScriptConfig scriptFlow = new ConditionalScriptConfig("script", getScriptName(), getTitle(), true)
  {
    @Override
    protected boolean isPersistent()
    {
      return false;
    }
  };

  public ScriptMethod()
  {
  }

  public ScriptMethod(String className, String methodName, String signature)
  {
    super(className, methodName, signature);
  }

  public ScriptMethod(MethodDescriptor2 methodDescriptor)
  {
    super(methodDescriptor);
  }

  public ConditionalScriptConfig getScript()
  {
    return scriptFlow;
  }

  protected abstract String getTitle();

  protected abstract String getScriptName();

  @Override
  public void addChangeListener(PropertyChangeListener listener)
  {
    super.addChangeListener(listener);
    scriptFlow.addChangeListener(listener);
  }

  @Override
  public void removePropertyListener(String name, PropertyChangeListener listener)
  {
    super.removePropertyListener(name, listener);
    scriptFlow.removeChangeListener(listener);
  }

  @Override
  public void writeSettings(Element parentElement)
  {
    super.writeSettings(parentElement);
    // The enabled flag is written as its own attribute. On read it is applied after the config has
    // read its settings, falling back to the current state when the attribute is missing.
    writeBoolean(parentElement, "enabled", scriptFlow.isEnabled());
    scriptFlow.writeSettings(parentElement);
  }

  @Override
  public void readSettings(Element parentElement)
  {
    super.readSettings(parentElement);
    scriptFlow.readSettings(parentElement);
    scriptFlow.setEnabled(readBoolean(parentElement, "enabled", scriptFlow.isEnabled()));
  }

  public static EnumSet<ChangeKind> collectChangedFlags(ChangeKind signature, ScriptMethod s1, ScriptMethod s2)
  {
    // A different class, method or signature reports just the given kind; otherwise the two script
    // configs are diffed.
    if (!ScriptMethod.sameMethod(s1, s2))
    {
      return EnumSet.of(signature);
    }

    return ConditionalScriptConfig.diff(signature, s1.getScript(), s2.getScript());
  }
}
