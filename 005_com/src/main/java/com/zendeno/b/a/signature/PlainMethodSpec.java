/*
 * Concrete method entry that adds no state or behaviour; each constructor forwards to the matching
 * base constructor.
 */
package com.zendeno.b.a.signature;

import com.zendeno.core.model.MethodDescriptor2;

public class PlainMethodSpec extends MethodSpec
{
  public PlainMethodSpec()
  {
  }

  public PlainMethodSpec(String className, String methodName, String signature)
  {
    super(className, methodName, signature);
  }

  public PlainMethodSpec(MethodDescriptor2 methodDescriptor)
  {
    super(methodDescriptor);
  }
}
