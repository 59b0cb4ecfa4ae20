/*
 * Holds one script's source code, id and compiled class name, and saves them as a child element
 * named elementName with id, class name, time stamp, subclass extras and a code child. compile
 * builds a class name from baseName and the id, and calls the compiler only when that class file
 * is missing or older than the last code edit. The object listens to its own property events so
 * that code changes update lastModified.
 */
package com.zendeno.script;

import com.welneria.scripting.ScriptException;
import com.zendeno.session.SessionConfigBase;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import org.jdom2.Element;

/**
 * Persisted configuration of a script and its compiled class.
 */
public class ScriptConfig extends SessionConfigBase implements PropertyChangeListener, Cloneable {
  private static final String ID_KEY = "id";
  private static final String LAST_MODIFIED_KEY = "lastModified";
  private static final String CODE_KEY = "code";

  private String elementName;
  private String baseName;
  private String originName;
  /**
   * Empty until the first compile draws an id from the context or readFrom loads one; compile
   * treats empty as unassigned.
   */
  private String scriptId = "";
  private String code = "";
  private String compiledClassName = "";
  /**
   * Milliseconds since the epoch of the last code change; with 0, any existing class file counts
   * as current.
   */
  private long lastModified = 0;

  public ScriptConfig(String elementName, String baseName, String origin) {
    this.elementName = elementName;
    this.baseName = baseName;
    this.originName = origin;
    addListener(this);
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    if (evt.getPropertyName().equals("code")) {
      lastModified = System.currentTimeMillis();
    }
  }

  public long getLastModified() {
    return lastModified;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    firePropertyChange("code", this.code, code);
    this.code = code;
  }

  public String getCompiledClassName() {
    return compiledClassName;
  }

  public void setCompiledClassName(String compiledClassName) {
    firePropertyChange("compiledClassName", this.compiledClassName, compiledClassName);
    this.compiledClassName = compiledClassName;
  }

  /**
   * Leaves every field unchanged when the child element is missing; otherwise each read passes the
   * field's current value as the fallback.
   */
  @Override
  public void readFrom(Element recordingElement) {
    Element scriptElem = recordingElement.getChild(elementName);
    if (scriptElem != null) {
      scriptId = readString(scriptElem, ID_KEY, scriptId);
      compiledClassName = readString(scriptElem, "compiledClassName", compiledClassName);
      lastModified = readLong(scriptElem, LAST_MODIFIED_KEY, lastModified);
      readExtras(scriptElem);
      Element codeElement = scriptElem.getChild(CODE_KEY);
      if (codeElement != null) code = codeElement.getText();
    }
  }

  @Override
  public void writeTo(Element recordingElement) {
    Element scriptElem = new Element(elementName);
    writeString(scriptElem, ID_KEY, scriptId);
    writeString(scriptElem, "compiledClassName", compiledClassName);
    writeLong(scriptElem, LAST_MODIFIED_KEY, lastModified);
    writeExtras(scriptElem);
    Element codeElem = new Element(CODE_KEY);
    codeElem.setText(code);
    scriptElem.addContent(codeElem);
    recordingElement.addContent(scriptElem);
  }

  protected void writeExtras(Element e) {
  }

  protected void readExtras(Element e) {
  }

  // recompiles only if the class file is missing or older than the last code change
  public void compile(ScriptMethod method, CompileContext compileContext) throws IOException, ScriptException {
    // The id is taken lazily from the context counter. For example, baseName "Filter" with id "3"
    // gives class "__ZendeNo_Filter_3".
    if (scriptId.isEmpty()) {
      scriptId = compileContext.nextId();
    }
    compiledClassName = ScriptCompiler.FILE_PREFIX + baseName + '_' + scriptId;
    File scriptFile = new File(compileContext.getOutputDir(), compiledClassName + ".class");
    // Example: if the code was edited after the class file was written, lastModified is newer and
    // the class is rebuilt; a current file skips both the compiler and the origin push.
    if (!scriptFile.exists() || scriptFile.lastModified() < lastModified) {
      if (originName != null) compileContext.pushOrigin(originName);
      compileContext.getCompiler().compileWithContext(code, compiledClassName, method, compileContext);
      if (originName != null) compileContext.popOrigin();
    }
  }

  /**
   * Prints the trace and returns null if cloning is refused.
   */
  public ScriptConfig copy() {
    try {
      return (ScriptConfig)super.clone();
    }
    catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public String toString() {
    return "ScriptConfig{" +
           "code='" + code + '\'' +
           '}';
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }
}
