/*
 * Describes a script method by return type, parameter list and the classpath used to resolve them,
 * and compares by all three.
 */
package com.zendeno.script;

import com.welneria.scripting.ClassWrapper;

import java.util.Collections;
import java.util.List;

public class ScriptMethod {
  public static final List EMPTY_PARAMS = Collections.emptyList();
  private ClassWrapper returnType;
  private List parameters;
  private List classpath;
  private String signature;

  public ScriptMethod(ClassWrapper returnType, List parameters, List classpath) {
    this.returnType = returnType;
    // An unmodifiable view: getParameters callers cannot change it, but later changes to the
    // passed list still show through.
    this.parameters = Collections.unmodifiableList(parameters);
    this.classpath = classpath;
  }

  public ClassWrapper getReturnType() {
    return returnType;
  }

  public List getParameters() {
    return parameters;
  }

  public List getClasspath() {
    return classpath;
  }

  /**
   * Built once and cached, in the form "R <method>(A,B)" for return type R and parameter types A
   * and B. Parameter names are left out, so methods that differ only in names share a signature.
   */
  public String getSignature() {
    if (signature == null) {
      StringBuilder buf = new StringBuilder();
      buf.append(returnType.getName());
      buf.append(" <method>(");
      for (int i = 0; i < parameters.size(); i++) {
        if (i > 0) buf.append(',');
        MethodParameter mp = (MethodParameter)parameters.get(i);
        buf.append(mp.getType().getName());
      }
      buf.append(")");
      signature = buf.toString();
    }
    return signature;
  }

  @Override
  public String toString() {
    return "ScriptMethod{" +
           "returnType=" + returnType +
           ", methodParameters=" + parameters +
           '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final ScriptMethod method = (ScriptMethod)o;

    if (!classpath.equals(method.classpath)) return false;
    if (!parameters.equals(method.parameters)) return false;
    if (!returnType.equals(method.returnType)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result;
    result = returnType.hashCode();
    result = 31 * result + parameters.hashCode();
    result = 31 * result + classpath.hashCode();
    return result;
  }
}
