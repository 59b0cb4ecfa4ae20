/*
 * Fills EvalSourceTemplate with this program's choices: the generated class extends Script,
 * PrimitiveWrapper is the wrapper type, and the source imports java.util, java.io and the agent
 * API packages. The class name and the method's return type and parameters go to init. The Object
 * overloads cast the template's parameters to MethodParameter for name and type.
 */
package com.zendeno.script;

import com.welneria.scripting.ClassWrapper;
import com.welneria.scripting.EvalSourceTemplate;
import com.zendeno.agent.util.PrimitiveWrapper;
import com.zendeno.agent.util.Script;

import java.io.File;

public class ScriptSourceGenerator extends EvalSourceTemplate {
  public static final String PACKAGE_NAME = "com.zendeno.agent";
  /**
   * Includes a trailing separator, for example "com/zendeno/agent/" on Unix. ScriptCompiler uses
   * it to locate compiled classes under resultDir.
   */
  public static final String PACKAGE_PATH = PACKAGE_NAME.replace('.', File.separatorChar) + File.separatorChar;
  private String className;
  private ScriptMethod method;

  public ScriptSourceGenerator(String className, ScriptMethod method) {
    this.className = className;
    this.method = method;
    init(className, method.getReturnType(), method.getParameters());
  }

  @Override
  protected void appendImports(StringBuilder buf) {
    buf.append("import java.util.*;\n");
    buf.append("import java.io.*;\n");
    buf.append("import com.zendeno.api.agent.*;\n");
    buf.append("import com.zendeno.api.agent.probe.*;\n");
  }

  @Override
  protected String getLeadingCode() {
    // Every class except "Completion" goes into com.zendeno.agent, which is where ScriptCompiler
    // looks for class files through PACKAGE_PATH.
    if (!className.equals("Completion")) return "package " + PACKAGE_NAME + ";\n";
    else return super.getLeadingCode();
  }

  @Override
  protected Class getSuperType() {
    return Script.class;
  }

  @Override
  protected Class getWrapperType() {
    return PrimitiveWrapper.class;
  }

  protected ClassWrapper getParameterType(MethodParameter axis) {
    return axis.getType();
  }

  protected String getParameterName(MethodParameter axis) {
    return axis.getName();
  }

  @Override
  protected String getReturnTypeName() {
    return "public";
  }

  public String getClassName() {
    return className;
  }

  public ScriptMethod getMethod() {
    return method;
  }

  @Override
  protected String getParameterName(Object o) {
    return getParameterName((MethodParameter)o);
  }

  @Override
  protected ClassWrapper getParameterType(Object o) {
    return getParameterType((MethodParameter)o);
  }
}
