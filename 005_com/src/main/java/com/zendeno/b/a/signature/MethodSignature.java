package com.zendeno.b.a.signature;

/**
 * A list of methods without scripts, such as the ignored methods of a session. New entries are
 * plain method specs.
 */
public class MethodSignature extends AbstractMethodList<PlainMethodSpec>
{
  @Override
  public PlainMethodSpec newEntry()
  {
    return new PlainMethodSpec();
  }
}
