/*
 * Pairs a generated class name with a text that says where its script came from;
 * compileWithContext creates one from that name and the context's joined origins.
 */
package com.zendeno.script;

public class ScriptClassOrigin {
  private String className;
  private String description;

  public ScriptClassOrigin(String className, String description) {
    this.className = className;
    this.description = description;
  }

  public String getClassName() {
    return className;
  }

  public String getDescription() {
    return description;
  }

  @Override
  public String toString() {
    return "ScriptClassOrigin{" +
           "className='" + className + '\'' +
           ", originDescription='" + description + '\'' +
           '}';
  }
}
