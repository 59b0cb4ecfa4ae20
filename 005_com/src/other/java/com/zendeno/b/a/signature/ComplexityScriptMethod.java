/*
 * Script-backed method entry whose script config is built with the name "ComplexityScript" and a
 * localized title; the constructors forward unchanged to ScriptMethod.
 */
package com.zendeno.b.a.signature;

import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.backend.MessageBundle;

public class ComplexityScriptMethod extends ScriptMethod
{
  public ComplexityScriptMethod()
  {
  }

  public ComplexityScriptMethod(String className, String methodName, String signature)
  {
    super(className, methodName, signature);
  }

  public ComplexityScriptMethod(MethodDescriptor2 methodDescriptor)
  {
    super(methodDescriptor);
  }

  /**
   * Called from ScriptMethod's field initializer during construction, so it must not depend on
   * fields of this class.
   */
  @Override
  protected String getTitle()
  {
    return MessageBundle.getMessage("complexity.method.origin.title");
  }

  @Override
  protected String getScriptName()
  {
    return "ComplexityScript";
  }
}
