/*
 * Script-backed method entry whose script config uses the name "SplitScript" and a localized
 * title; every constructor forwards to ScriptMethod.
 */
package com.zendeno.b.a.signature;

import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.backend.MessageBundle;

public class SplitScriptMethod extends ScriptMethod
{
  public SplitScriptMethod()
  {
  }

  public SplitScriptMethod(String className, String methodName, String signature)
  {
    super(className, methodName, signature);
  }

  public SplitScriptMethod(MethodDescriptor2 methodDescriptor)
  {
    super(methodDescriptor);
  }

  @Override
  protected String getTitle()
  {
    return MessageBundle.getMessage("split.method.origin.title");
  }

  /**
   * Runs during ScriptMethod's construction, so it returns a constant.
   */
  @Override
  protected String getScriptName()
  {
    return "SplitScript";
  }
}
