/*
 * Trigger tied to a list of methods, kept in a MethodList together with a flag for ignoring
 * recursive calls that every constructor sets to true. Its settings store the flag as an attribute
 * and the methods inside a methods child element. When the trigger's actions are written, a
 * RunInterceptorScriptAction receives the common signature computed from the listed methods, and
 * every other action goes through the superclass.
 */
package com.zendeno.trigger2;

import com.zendeno.action.RunInterceptorScriptAction;
import com.zendeno.a.methodscript.MethodList;
import com.zendeno.a.methodscript.MethodRef;
import com.zendeno.trigger.InterceptorFactory;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerAction;
import com.zendeno.api.platform.util.SignatureParser;
import com.app.ide.script.CompileException;
import com.zendeno.classpath.ConfigWriter;

import java.io.IOException;
import java.util.List;

import org.jdom2.Element;

public class MethodInvocationTrigger extends Trigger
{
  public static final InterceptorFactory descriptor = new MethodInvocationDescriptor();

  private MethodList methodList;
  private boolean ignoreRecursiveCalls;

  public MethodInvocationTrigger()
  {
    super("methodInvocation");

    this.ignoreRecursiveCalls = true;
    this.methodList = new MethodList();
  }

  public MethodInvocationTrigger(MethodRef methodRef, List actions)
  {
    // The actions go to the superclass, and the single method becomes the only entry of a new
    // list.
    super("methodInvocation", actions);

    this.ignoreRecursiveCalls = true;
    methodList = new MethodList();
    methodList.getMethods().add(methodRef);
  }

  public MethodInvocationTrigger(List methodRefs, List actions)
  {
    super("methodInvocation", actions);

    this.ignoreRecursiveCalls = true;
    methodList = new MethodList();
    methodList.getMethods().addAll(methodRefs);
  }

  public boolean isIgnoreRecursiveCalls()
  {
    return ignoreRecursiveCalls;
  }

  public void setIgnoreRecursiveCalls(boolean ignoreRecursiveCalls)
  {
    notifyBooleanChange("ignoreRecursiveCalls", this.ignoreRecursiveCalls, ignoreRecursiveCalls);
    this.ignoreRecursiveCalls = ignoreRecursiveCalls;
  }

  public List getMethods()
  {
    return methodList.getMethods();
  }

  public void setMethods(List methods)
  {
    methodList.setMethods(methods);
  }

  @Override
  public void readSettings(Element e)
  {
    super.readSettings(e);

    ignoreRecursiveCalls = readBoolean(e, "ignoreRecursiveCalls", ignoreRecursiveCalls);
    readMethods(e);
  }

  private void readMethods(Element e)
  {
    // Without a methods child, the current method list is kept unchanged.
    Element methodsElement = e.getChild("methods");
    if (methodsElement == null)
      return;

    methodList.readFrom(methodsElement);
  }

  @Override
  public void writeSettings(Element e)
  {
    super.writeSettings(e);

    writeAttribute(e, "ignoreRecursiveCalls", ignoreRecursiveCalls);

    // A methods element is written even when the list is empty.
    Element methodsElement = new Element("methods");
    methodList.writeTo(methodsElement);
    e.addContent(methodsElement);
  }

  @Override
  protected String computeDescription()
  {
    StringBuilder buffer = new StringBuilder();
    List methodRefs = methodList.getMethods();
    // The text names only the first method. For example, three methods starting with Foo.bar give
    // Foo.bar, then its verbose arguments, then the words and other methods.
    if (methodRefs.isEmpty())
    {
      buffer.append("no methods defined");
    }
    else
    {
      MethodRef methodRef = (MethodRef)methodRefs.get(0);
      buffer.append(methodRef.getClassName());
      buffer.append('.');
      buffer.append(methodRef.getMethodName());
      buffer.append(SignatureParser.getVerboseArguments(methodRef.getSignature()));
      if (methodRefs.size() > 1)
        buffer.append(" and other methods");
    }
    return buffer.toString();
  }

  @Override
  protected void writeAction(TriggerAction action, ConfigWriter context) throws IOException, CompileException
  {
    // RunInterceptorScriptAction refuses the one-argument execute, so it must receive a signature
    // here.
    if (action instanceof RunInterceptorScriptAction)
      ((RunInterceptorScriptAction)action).execute(MethodList.commonSignature(methodList.getMethods()), context);
    else
      super.writeAction(action, context);
  }
}
