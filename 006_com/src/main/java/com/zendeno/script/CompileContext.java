/*
 * Carries the state of one compile run: the compiler, output directory, target class name, a
 * running id counter and a stack of origin names. ScriptConfig.compile draws ids from it and
 * pushes its origin name around each compile. ScriptCompiler.compileWithContext reads the class
 * name and the joined origins, then marks the context finished. The ConfigWriter hooks send
 * section begin and end to the same origin stack and script ids to the same counter, so both paths
 * share one numbering.
 */
package com.zendeno.script;

import com.welneria.framework.platform.StringUtils;
import com.zendeno.classpath.ConfigWriter;
import com.zendeno.session.Session;
import com.zendeno.session.SessionWrapper;

import java.io.File;
import java.util.List;
import java.util.Stack;

public class CompileContext extends ConfigWriter {
  private int counter;
  private ScriptCompiler compiler;
  private File outputDir;
  private String className;
  private boolean named;
  private boolean finished;
  private Stack origins = new Stack();
  private SessionWrapper resolver;

  public CompileContext(ScriptCompiler compiler, File outputDir, String className, int counter, Session config2) {
    super(outputDir, counter);
    this.compiler = compiler;
    this.outputDir = outputDir;
    this.className = className;
    this.counter = counter;
    resolver = new SessionWrapper(config2);
  }

  public SessionWrapper getResolver() {
    return resolver;
  }

  public ScriptCompiler getCompiler() {
    return compiler;
  }

  public File getOutputDir() {
    return outputDir;
  }

  public String getClassName() {
    return className;
  }

  public List getScripts() {
    return compiler.getClasspathProvider().getClassPath();
  }

  /**
   * Post-increments, so a counter of 5 returns "5" and leaves 6; every call sets named, including
   * calls made through nextScriptId.
   */
  public String nextId() {
    named = true;
    return String.valueOf(counter++);
  }

  public int getCounter() {
    return counter;
  }

  public boolean isNamed() {
    return named;
  }

  public void markFinished() {
    finished = true;
  }
  
  public boolean isFinished() {
    return finished;
  }

  public void pushOrigin(String origin) {
    origins.push(origin);
  }

  /**
   * Stack.pop throws EmptyStackException on an empty stack, so each pop must follow a matching
   * pushOrigin or beginSection.
   */
  public void popOrigin() {
    origins.pop();
  }

  /**
   * Sections opened by the trigger writers are origins of this context, so their names show up in
   * the error messages of the scripts compiled inside them.
   */
  @Override
  public void beginSection(String name) {
    pushOrigin(name);
  }

  @Override
  public void endSection() {
    popOrigin();
  }

  @Override
  public String nextScriptId() {
    return nextId();
  }

  @Override
  public List<String> getClassPathEntries() {
    return getScripts();
  }
  
  /**
   * Joins the stack in push order, oldest first, with "->" between names; compileWithContext wraps
   * the result in a ScriptClassOrigin.
   */
  public String describeOrigins() {
    return StringUtils.join(origins, "->");
  }
}
