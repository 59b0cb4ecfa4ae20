/*
 * Keeps a return type and parameter list so that ScriptMethods can be built for different
 * classpaths; each build wraps the same parameter list.
 */
package com.zendeno.script;

import com.welneria.scripting.ClassWrapper;

import java.util.List;

public class ScriptMethodBuilder {
  private ClassWrapper returnType;
  private List parameters;

  public ScriptMethodBuilder(ClassWrapper returnType, List parameters) {
    this.returnType = returnType;
    this.parameters = parameters;
  }

  public ScriptMethod build(List classpath) {
    return new ScriptMethod(returnType, parameters, classpath);
  }
}
